package app.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import app.route.Currency;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.Objects;

/**
 * One point of a route: an address as the server geocodes it (PascalCase JSON, as in
 * AddressesResponse.Addresses), with the trip's per-point data (comment, visit and delivery time).
 */
public class RoutePoint implements Parcelable, Cloneable {

    /** What the address names, as the geocoder classifies it. */
    public enum Kind { Unknown, Coordinates, Street, FullAddress, RuralPoi, UrbanPoi, City, Village }

    /** How the point was picked. */
    public enum Type {
        Address(0), Coordinates(1), Poi(2), Favorite(3), History(4);

        public final int code;

        Type(int code) { this.code = code; }

        public int getCode() { return code; }

        public static Type fromCode(int code) {
            for (Type type : values()) if (type.code == code) return type;
            return Address;
        }
    }

    /** Whether the address came from a suggestion or was chosen by the user. */
    public enum AddressRequestStatus { Default, Suggested, Selected, Manual }

    public enum Status { Default, Suggested, Selected, Manual }

    private static final double SAME_PLACE_METERS = 30.0;

    @SerializedName("Id") private String id;
    @SerializedName("Address") private String address;
    @SerializedName("Title") private String title;
    @SerializedName("Subtitle") private String subtitle;
    @SerializedName("FullAddress") private String fullAddress;
    @SerializedName("ShortName") private String shortName;
    @SerializedName("Street") private String street;
    @SerializedName("House") private String house;
    @SerializedName("District") private String district;
    @SerializedName("City") private String city;
    @SerializedName("CityId") private Integer cityId;
    @SerializedName("CoordinatesState") private Integer coordinatesState;
    @SerializedName("CountryName") private String countryName;
    @SerializedName("CountryCode") private String countryCode;
    @SerializedName("Latitude") private Double latitude;
    @SerializedName("Longitude") private Double longitude;
    @SerializedName("PlaceId") private Integer placeId;
    @SerializedName("PlaceName") private String placeName;
    @SerializedName("GeoHash") private String geoHash;
    @SerializedName("Comment") private String comment;
    @SerializedName("Template") private String template;
    @SerializedName("Kind") private Kind kind;
    @SerializedName("Type") private int type;
    @SerializedName("Status") private AddressRequestStatus status;
    @SerializedName("VisitTime") private Long visitTime;
    @SerializedName("DeliveryTime") private int deliveryTime;
    @SerializedName("BrariTix") private String brariTix;
    @SerializedName("TimeZone") private String timeZone;
    @SerializedName("RequestId") private String requestId;
    @SerializedName("HistoryId") private long historyId;
    @SerializedName("Favorite") private String favorite;
    @SerializedName("Label") private String label;
    @SerializedName("Entrance") private String entrance;
    @SerializedName("NeedsRemoval") private boolean needsRemoval;
    @SerializedName("PlaceType") private Integer placeType;
    @SerializedName("Color") private String color;

    public RoutePoint() {
    }

    public RoutePoint(String address, Double latitude, Double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    // plain fields

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getTitle() { return title; }
    public String title() { return !TextUtils.isEmpty(title) ? title : address; }
    public void setTitle(String title) { this.title = title; }
    public String getSubtitle() { return subtitle == null ? "" : subtitle; }

    /** The subtitle, with the city first when asked for (search results of other places). */
    public String getSubtitle(boolean withCity) {
        String sub = getSubtitle();
        if (!withCity || TextUtils.isEmpty(city) || sub.contains(city)) return sub;
        return sub.isEmpty() ? city : city + ", " + sub;
    }

    /** The title, with the city added when the point lies in a city other than the given one. */
    public String getTitleForCity(Integer currentCityId) {
        String name = title();
        if (name == null) return null;
        if (currentCityId != null && cityId != null && !cityId.equals(currentCityId)
                && !TextUtils.isEmpty(city) && !name.contains(city)) {
            return name + ", " + city;
        }
        return name;
    }

    /** 1 for an address in a settlement; other kinds (airports, stations...) have their own codes. */
    public Integer getPlaceType() { return placeType; }
    public void setPlaceType(Integer placeType) { this.placeType = placeType; }
    public String getColor() { return color; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public String getFullAddress() { return fullAddress; }
    public void setFullAddress(String fullAddress) { this.fullAddress = fullAddress; }
    public String getShortName() { return !TextUtils.isEmpty(shortName) ? shortName : title(); }
    public void setShortName(String shortName) { this.shortName = shortName; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getHouse() { return house; }
    public void setHouse(String house) { this.house = house; }
    public String getDistrict() { return district; }
    public void setDistrict(String district) { this.district = district; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public Integer getCityId() { return cityId; }
    public Integer getCoordinatesState() { return coordinatesState; }
    public void setCityId(Integer cityId) { this.cityId = cityId; }
    public String getCountryName() { return countryName; }
    public void setCountryName(String countryName) { this.countryName = countryName; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }
    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }
    public Integer getPlaceId() { return placeId; }
    public Integer getPlace() { return placeId; }
    public void setPlaceId(Integer placeId) { this.placeId = placeId; }
    public String getPlaceName() { return placeName; }
    public void setPlaceName(String placeName) { this.placeName = placeName; }
    public String getGeoHash() { return geoHash; }
    public void setGeoHash(String geoHash) { this.geoHash = geoHash; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getTemplate() { return template; }
    public void setTemplate(String template) { this.template = template; }
    public Kind getKind() { return kind == null ? Kind.Unknown : kind; }
    public void setKind(Kind kind) { this.kind = kind; }
    public Type getType() { return Type.fromCode(type); }
    public void setType(int code) { this.type = code; }
    public void setType(Type type) { this.type = type == null ? 0 : type.code; }
    public AddressRequestStatus getStatus() { return status == null ? AddressRequestStatus.Default : status; }
    public void setStatus(AddressRequestStatus status) { this.status = status; }
    public AddressRequestStatus getAddressRequestStatus() { return getStatus(); }
    public void setAddressRequestStatus(AddressRequestStatus status) { this.status = status; }
    public Long getVisitTime() { return visitTime; }
    public void setVisitTime(Long visitTime) { this.visitTime = visitTime; }
    public int getDeliveryTime() { return deliveryTime; }
    /** The minutes until the point is reached; the point is then visited that many minutes from now. */
    public void setDeliveryTime(int deliveryTime) {
        this.deliveryTime = deliveryTime;
        this.visitTime = System.currentTimeMillis() + deliveryTime * 60_000L;
    }
    public String getBrariTix() { return brariTix; }
    public void setBrariTix(String brariTix) { this.brariTix = brariTix; }
    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public long getHistoryId() { return historyId; }
    public void setHistoryId(long historyId) { this.historyId = historyId; }
    public String getFavorite() { return favorite; }
    public void setFavorite(String favorite) { this.favorite = favorite; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getEntrance() { return entrance; }
    public void setEntrance(String entrance) { this.entrance = entrance; }
    public boolean getNeedsRemoval() { return needsRemoval; }
    public void setNeedsRemoval(boolean needsRemoval) { this.needsRemoval = needsRemoval; }

    // derived

    public boolean hasLocation() { return latitude != null && longitude != null; }

    /** The point's coordinates as a Location, or null when it has none. */
    public Location getLocation() {
        if (!hasLocation()) return null;
        Location location = new Location("route_point");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Fills the parts an address-only point lacks (from a deep link or typed text): the title is
     * the part before the first comma, the subtitle the rest, and the full address the whole.
     */
    public void updateAddress() {
        if (TextUtils.isEmpty(address)) return;
        if (TextUtils.isEmpty(fullAddress)) fullAddress = address;
        int comma = address.indexOf(',');
        if (TextUtils.isEmpty(title)) title = comma > 0 ? address.substring(0, comma).trim() : address;
        if (TextUtils.isEmpty(subtitle) && comma > 0) subtitle = address.substring(comma + 1).trim();
    }

    /** The name to show: the title (or address), with the city added when it lies in another place. */
    public String getName(Integer currentPlaceId) {
        String name = title();
        if (name == null) return null;
        if (currentPlaceId != null && currentPlaceId > 0 && placeId != null && !placeId.equals(currentPlaceId)
                && !TextUtils.isEmpty(city) && !name.contains(city)) {
            return name + ", " + city;
        }
        return name;
    }

    public String displayName(Integer currentPlaceId) { return getName(currentPlaceId); }

    public String getNameOrDefault(Integer currentPlaceId) {
        String name = getName(currentPlaceId);
        if (!TextUtils.isEmpty(name)) return name;
        if (hasLocation()) return String.format(Locale.US, "%.6f, %.6f", latitude, longitude);
        return "";
    }

    // as the route list rows read it

    /** The title cut to maxLength characters (ending with an ellipsis), null while the point has none. */
    public String title(int maxLength) {
        String text = title();
        if (TextUtils.isEmpty(text)) return null;
        if (text.length() <= maxLength) return text;
        return text.substring(0, Math.max(0, maxLength - 1)) + "\u2026";
    }

    public String subtitle() { return getSubtitle(); }

    public String subtitle(boolean withCity) { return getSubtitle(withCity); }

    /** The chosen address with its comment, null while nothing is chosen for the point. */
    public PointAddress address() { return TextUtils.isEmpty(address) && !hasLocation() ? null : new PointAddress(); }

    /** The tariff's rules for the place where the route list shows this point; null for a plain point. */
    private transient Currency place;

    /** A copy of the point that the route list shows under its place's rules. */
    public RoutePoint atPlace(Currency place) {
        RoutePoint copy = clone();
        copy.place = place;
        return copy;
    }

    /** How the row shows the point: its place's kind, comment hint and comment chip, or a plain route point's. */
    public PointInfo info() { return new PointInfo(); }

    public class PointAddress {
        public String comment() { return comment; }
    }

    public class PointInfo {
        public String type() { return place != null && place.getType() != null ? place.getType() : "point"; }
        /** A point of its own kind would give its icon; plain points use the route icon. */
        public Integer iconRes() { return null; }
        public String value() { return getAddressText(); }
        /** The place's hint (what to deliver...); null: the row shows the generic meet-point hint. */
        public String commentHint() { return place == null ? null : place.getMeetHint() != null ? place.getMeetHint() : place.getName(); }
        /** Whether the place takes a comment; null: the row's options decide whether the comment shows. */
        public Boolean isCommentVisible() { return place == null ? null : place.isCommentEnabled(); }
    }

    public String getPointTitle() { return title(); }
    public String getText() { return title(); }
    public String getCityName() { return city; }
    public String getDistrictName() { return district; }

    public String getAddressText() { return !TextUtils.isEmpty(fullAddress) ? fullAddress : address; }

    /** The address line, with the city in front when asked for. */
    public String getAddress(boolean withCity) {
        String text = getAddressText();
        if (!withCity || TextUtils.isEmpty(city) || (text != null && text.contains(city))) return text;
        return TextUtils.isEmpty(text) ? city : city + ", " + text;
    }

    /** Same address text and same place. */
    public boolean isSameAs(RoutePoint other) {
        if (other == null) return false;
        return TextUtils.equals(getAddressText(), other.getAddressText()) && isSamePlace(other);
    }

    public boolean isSame(RoutePoint other) { return isSameAs(other); }

    /** Within a few metres of each other, or the same address when either lacks coordinates. */
    public boolean isSamePlace(RoutePoint other) {
        if (other == null) return false;
        if (hasLocation() && other.hasLocation()) {
            float[] result = new float[1];
            Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, result);
            return result[0] <= SAME_PLACE_METERS;
        }
        return TextUtils.equals(address, other.address) && Objects.equals(placeId, other.placeId);
    }

    /** The point as the server's route XML element. */
    public String toXml() {
        StringBuilder sb = new StringBuilder("<point");
        appendAttr(sb, "address", address);
        appendAttr(sb, "street", street);
        appendAttr(sb, "house", house);
        appendAttr(sb, "placeId", placeId == null ? null : String.valueOf(placeId));
        appendAttr(sb, "lat", latitude == null ? null : String.valueOf(latitude));
        appendAttr(sb, "lon", longitude == null ? null : String.valueOf(longitude));
        appendAttr(sb, "geoHash", geoHash);
        appendAttr(sb, "comment", comment);
        appendAttr(sb, "brariTix", brariTix);
        return sb.append("/>").toString();
    }

    private static void appendAttr(StringBuilder sb, String name, String value) {
        if (value == null) return;
        sb.append(' ').append(name).append("=\"").append(value
                .replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;")).append('"');
    }

    @Override
    public RoutePoint clone() {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this), RoutePoint.class);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RoutePoint)) return false;
        Gson gson = new Gson();
        return gson.toJson(this).equals(gson.toJson(o));
    }

    @Override
    public int hashCode() { return Objects.hash(id, address, latitude, longitude, placeId); }

    @Override
    public String toString() { return "RoutePoint(address=" + address + ", lat=" + latitude + ", lon=" + longitude + ")"; }

    @Override
    public int describeContents() { return 0; }

    /** Parcelled as its JSON. */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(new Gson().toJson(this));
    }

    public static final Creator<RoutePoint> CREATOR = new Creator<RoutePoint>() {
        @Override
        public RoutePoint createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), RoutePoint.class);
        }

        @Override
        public RoutePoint[] newArray(int size) { return new RoutePoint[size]; }
    };
}
