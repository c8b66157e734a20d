/*
 * Carries a delivery's two contacts and its address between the server's JSON (through capitalised
 * Gson keys), Android parcels and the trip screens. The address fields also serve as the comment
 * extras of the departure and destination rows. Several getters give role names to the same sender
 * and receiver fields. clone, equals, hashCode, writeToParcel and CREATOR each cover the same nine
 * fields, so a new field has to be added to all five together.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Who hands over and who receives a delivery: the sender (fio/phone), the receiver
 * (orderFIO/orderPhone), and the parcel's description.
 */
public class DeliveryInfo implements Parcelable, Cloneable {

    @SerializedName("Fio") private String fio;
    @SerializedName("Phone") private String phone;
    @SerializedName("OrderFIO") private String orderFIO;
    @SerializedName("OrderPhone") private String orderPhone;
    @SerializedName("OrderInfo") private String orderInfo;
    @SerializedName("CityName") private String cityName;
    @SerializedName("Street") private String street;
    @SerializedName("House") private String house;
    @SerializedName("Flat") private String flat;

    public DeliveryInfo() {
    }

    public String getFio() { return fio; }
    public void setFio(String fio) { this.fio = fio; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getOrderFIO() { return orderFIO; }
    public void setOrderFIO(String orderFIO) { this.orderFIO = orderFIO; }
    public String getOrderPhone() { return orderPhone; }
    public void setOrderPhone(String orderPhone) { this.orderPhone = orderPhone; }
    public String getOrderInfo() { return orderInfo; }
    public void setOrderInfo(String orderInfo) { this.orderInfo = orderInfo; }
    public String getCityName() { return cityName; }
    public void setCityName(String cityName) { this.cityName = cityName; }

    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getHouse() { return house; }
    public void setHouse(String house) { this.house = house; }
    public String getFlat() { return flat; }
    public void setFlat(String flat) { this.flat = flat; }

    /** What the departure row adds to its comment: the city, then the street. */
    public String departureDetails() { return cityName; }
    public String departureExtra() { return street; }
    /** What the destination row adds to its comment: the house, then the flat. */
    public String destinationDetails() { return house; }
    public String destinationExtra() { return flat; }

    /**
     * Role-named views of the contact fields: the sender is fio/phone and the receiver is
     * orderFIO/orderPhone. They hold no state of their own.
     */
    public String getSenderName() { return fio; }
    public String getSenderPhone() { return phone; }
    public String getReceiverName() { return orderFIO; }
    public String getReceiverPhone() { return orderPhone; }
    /** The client's (sender's) name. */
    public String getName() { return fio; }
    /** The other side of the delivery as the trip screen names it (the order's contact). */
    public String getDriverName() { return orderFIO; }
    /**
     * Like getDriverName, this reads a receiver field: the same orderPhone that getReceiverPhone
     * returns.
     */
    public String getDriverPhone() { return orderPhone; }

    @Override
    public DeliveryInfo clone() {
        // Copies each field into a fresh object instead of calling super.clone. The fields are
        // immutable Strings, so sharing them keeps the copy independent of later setter calls on
        // the original.
        DeliveryInfo copy = new DeliveryInfo();
        copy.fio = fio;
        copy.phone = phone;
        copy.orderFIO = orderFIO;
        copy.orderPhone = orderPhone;
        copy.orderInfo = orderInfo;
        copy.cityName = cityName;
        copy.street = street;
        copy.house = house;
        copy.flat = flat;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeliveryInfo)) return false;
        DeliveryInfo other = (DeliveryInfo) o;
        // Two records are equal only when all nine fields match, with null equal to null through
        // Objects.equals. hashCode hashes the same nine fields, which keeps the two consistent for
        // hash sets and maps.
        return Objects.equals(fio, other.fio) && Objects.equals(phone, other.phone)
                && Objects.equals(orderFIO, other.orderFIO) && Objects.equals(orderPhone, other.orderPhone)
                && Objects.equals(orderInfo, other.orderInfo) && Objects.equals(cityName, other.cityName)
                && Objects.equals(street, other.street) && Objects.equals(house, other.house)
                && Objects.equals(flat, other.flat);
    }

    @Override
    public int hashCode() { return Objects.hash(fio, phone, orderFIO, orderPhone, orderInfo, cityName, street, house, flat); }

    @Override
    public String toString() {
        // Prints the contacts and orderInfo but leaves out the city, street, house and flat.
        return "DeliveryInfo(fio=" + fio + ", phone=" + phone + ", orderFIO=" + orderFIO
                + ", orderPhone=" + orderPhone + ", orderInfo=" + orderInfo + ")";
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the nine strings in a fixed order that createFromParcel reads back one by one. A
        // parcel carries no field names, so a swap in either list would put, for example, the
        // phone into the name.
        parcel.writeString(fio);
        parcel.writeString(phone);
        parcel.writeString(orderFIO);
        parcel.writeString(orderPhone);
        parcel.writeString(orderInfo);
        parcel.writeString(cityName);
        parcel.writeString(street);
        parcel.writeString(house);
        parcel.writeString(flat);
    }

    public static final Creator<DeliveryInfo> CREATOR = new Creator<DeliveryInfo>() {
        @Override
        public DeliveryInfo createFromParcel(Parcel source) {
            // Reads the strings in exactly the order writeToParcel wrote them. writeString keeps
            // nulls, so an unset field comes back null.
            DeliveryInfo info = new DeliveryInfo();
            info.fio = source.readString();
            info.phone = source.readString();
            info.orderFIO = source.readString();
            info.orderPhone = source.readString();
            info.orderInfo = source.readString();
            info.cityName = source.readString();
            info.street = source.readString();
            info.house = source.readString();
            info.flat = source.readString();
            return info;
        }

        @Override
        public DeliveryInfo[] newArray(int size) { return new DeliveryInfo[size]; }
    };
}
