/*
 * Maps a server trip record that Gson reads from JSON, adding text, HTML text, stops and price
 * details to the fields inherited from OrderStatus. Both constructors fix the trip type to
 * SHORT_JOINT_TRIP. Route points come from the parent's route, and the driver contact is built on
 * demand from this record's driver text and the parent's call and chat flags.
 */
package com.priravik.priravik.struct;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.model.ApiComment;
import app.model.RoutePoint;
import app.model.TripType;
import app.order.OrderStatus;

/**
 * A courier or intercity (shared) trip: an order status of type SHORT_JOINT_TRIP with the driver
 * contact options of such trips.
 */
public class CourierTrip extends OrderStatus {

    @SerializedName("DriverText") private String driverText;
    @SerializedName("Text") private String text;
    @SerializedName("TextHtml") private String textHtml;
    @SerializedName("Addresses") private List<TripAddress> addresses;
    @SerializedName("PriceDetails") private ApiComment priceDetails;

    /**
     * Gson uses this no-argument form, then fills in the fields found in the JSON, so the id stays
     * 0 only if the JSON has none.
     */
    public CourierTrip() {
        super(0L, TripType.SHORT_JOINT_TRIP);
    }

    public CourierTrip(long id) {
        super(id, TripType.SHORT_JOINT_TRIP);
    }

    public String getDriverText() { return driverText; }
    public String getText() { return text; }
    public String getTextHtml() { return textHtml; }
    public List<TripAddress> getAddresses() { return addresses; }
    /** The price as the trip list shows it: an HTML title and a line under it. */
    public ApiComment getPriceDetails() { return priceDetails; }
    /**
     * Same list the parent's getRouteEx returns; no separate field is read.
     */
    public List<RoutePoint> getPoints() { return getRouteEx(); }
    /**
     * A new DriverContact is built on each call. A null call or chat flag counts as false, and
     * only Boolean.TRUE enables the option.
     */
    public DriverContact getDriverInfo() { return new DriverContact(driverText,
            Boolean.TRUE.equals(getAllowCallToDriver()), Boolean.TRUE.equals(getAllowChatToDriver())); }

    /** A stop of the trip as text. */
    public static class TripAddress {
        @SerializedName("Text") private String text;
        @SerializedName("PlaceId") private Integer placeId;
        @SerializedName("PlaceName") private String placeName;
        @SerializedName("AddressName") private String addressName;
        /**
         * Boxed types let an absent coordinate stay null rather than turning into 0.0.
         */
        @SerializedName("Latitude") private Double latitude;
        @SerializedName("Longitude") private Double longitude;
        public String getText() { return text; }
        public Integer getPlaceId() { return placeId; }
        public String getPlaceName() { return placeName; }
        public String getAddressName() { return addressName; }
        public Double getLatitude() { return latitude; }
        public Double getLongitude() { return longitude; }
    }

    /** How the client may reach the driver of this trip. */
    public static class DriverContact {
        /**
         * Fields are final, so a DriverContact keeps the values it was built with even if the trip
         * is read again.
         */
        private final String text;
        private final boolean allowCallToDriver;
        private final boolean allowChatToDriver;

        public DriverContact(String text, boolean allowCallToDriver, boolean allowChatToDriver) {
            this.text = text;
            this.allowCallToDriver = allowCallToDriver;
            this.allowChatToDriver = allowChatToDriver;
        }

        public String getText() { return text; }
        public boolean getAllowCallToDriver() { return allowCallToDriver; }
        public boolean getAllowChatToDriver() { return allowChatToDriver; }
    }
}
