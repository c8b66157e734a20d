/*
 * Holds one country record as Gson reads it from the server's JSON, with its cities as a nested
 * list. The fields map to capitalised JSON keys, and the cities list is created on first read when
 * the JSON left it out.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A country of the service with its cities, as the countries list of the server gives it.
 */
public class Country2 {

    @SerializedName("Code") private String code;
    @SerializedName("MCC") private String mcc;
    @SerializedName("Name") private String name;
    @SerializedName("CurrencyCode") private String currencyCode;
    @SerializedName("PhonePrefix") private String phonePrefix;
    @SerializedName("Cities") private List<City> cities;

    public Country2() {
    }

    /**
     * Leaves currencyCode and phonePrefix null; phonePrefix has no setter and gets its value when
     * Gson reads the JSON.
     */
    public Country2(String code, String mcc, String name, List<City> cities) {
        this.code = code;
        this.mcc = mcc;
        this.name = name;
        this.cities = cities;
    }

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getMcc() { return mcc; }
    public void setMcc(String mcc) { this.mcc = mcc; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCurrencyCode() { return currencyCode; }
    public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
    public String getPhonePrefix() { return phonePrefix; }

    /** Never null: a country without cities gives an empty list. */
    public List<City> getCities() {
        // Stores the new list in the field, so cities added to the returned list stay with this
        // country. After setCities(null), the next call makes a fresh empty list.
        if (cities == null) cities = new ArrayList<>();
        return cities;
    }

    public void setCities(List<City> cities) { this.cities = cities; }

    @Override
    public String toString() { return "Country2(code=" + code + ", mcc=" + mcc + ", name=" + name + ")"; }
}
