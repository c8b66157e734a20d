/*
 * A Parcelable promo item whose whole state goes into the Parcel as one Gson JSON string. The
 * creator parses that string back, so the fields round-trip by their @SerializedName keys. Adding
 * a serialized field needs no parcel code.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A promo (premium programme) item: what a promo code activates and what the premium list shows.
 */
public class Country implements Parcelable {

    @SerializedName("Id") private long id;
    @SerializedName("Title") private String title;
    @SerializedName("Subtitle") private String subtitle;
    @SerializedName("Description") private String description;
    @SerializedName("ImageUrl") private String imageUrl;
    @SerializedName("Url") private String url;
    @SerializedName("Code") private String code;
    @SerializedName("Conditions") private String conditions;
    @SerializedName("ButtonText") private String buttonText;

    public long getId() { return id; }
    /**
     * Returns the same value as getId.
     */
    public long getItemId() { return id; }
    public String getTitle() { return title; }
    public String getSubtitle() { return subtitle; }
    public String getDescription() { return description; }
    public String getImageUrl() { return imageUrl; }
    public String getUrl() { return url; }
    public String getCode() { return code; }
    public String getConditions() { return conditions; }
    public String getButtonText() { return buttonText; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Gson leaves null fields out of the JSON by default, so they come back as null after
        // parsing; id is a primitive and always round-trips.
        parcel.writeString(new Gson().toJson(this));
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel source) { return new Gson().fromJson(source.readString(), Country.class); }

        @Override
        public Country[] newArray(int size) { return new Country[size]; }
    };
}
