/*
 * Gson-mapped Java model of the speed-up offer. It is parcelled by writing itself as one JSON
 * string and parsing it back. Only the trip id and category name have setters; every other value
 * is fixed once Gson has filled it.
 */
package com.priravik.priravik.struct;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The speed-up offer for a trip still searching for a driver: the current price, the range the
 * client may raise it in and the step, as the server proposes them.
 */
public class ResponseStruct extends SuccessMessageResponse implements Parcelable {

    /**
     * Boxed, so a reply without "TripId" leaves it null rather than 0.
     */
    @SerializedName("TripId") private Long tripId;
    @SerializedName("CategoryName") private String categoryName;
    @SerializedName("Title") private String title;
    @SerializedName("ImageUrl") private String imageUrl;
    @SerializedName("CurrencyCode") private String currencyCode;
    /**
     * The four amounts are primitive doubles. A key missing from the JSON leaves 0.0, for example
     * "Step" absent gives a step of 0.
     */
    @SerializedName("Price") private double price;
    @SerializedName("MinPrice") private double minPrice;
    @SerializedName("MaxPrice") private double maxPrice;
    @SerializedName("Step") private double step;
    @SerializedName("Mode") private String mode;

    public ResponseStruct() {
        // Gson builds the object through this constructor, so `success` stays false unless the
        // JSON carries "Success": true.
        super(false, null, null);
    }

    public Long getTripId() { return tripId; }
    public void setTripId(Long tripId) { this.tripId = tripId; }
    public String getCategoryName() { return categoryName; }
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
    public String getTitle() { return title; }
    public String getImageUrl() { return imageUrl; }
    public String getCurrencyCode() { return currencyCode; }
    public double getPrice() { return price; }
    public double getMinPrice() { return minPrice; }
    public double getMaxPrice() { return maxPrice; }
    public double getStep() { return step; }
    public String getMode() { return mode; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Superclass fields are included, so success, message and error survive the parcel.
        parcel.writeString(new Gson().toJson(this));
    }

    public static final Creator<ResponseStruct> CREATOR = new Creator<ResponseStruct>() {
        // Reads the single string that `writeToParcel` wrote and parses it with Gson.
        @Override
        public ResponseStruct createFromParcel(Parcel source) { return new Gson().fromJson(source.readString(), ResponseStruct.class); }

        // Array factory required by the Parcelable contract.
        @Override
        public ResponseStruct[] newArray(int size) { return new ResponseStruct[size]; }
    };
}
