package app.offer;

import com.google.gson.annotations.SerializedName;

/**
 * A driver's offer for a trip in auction mode (websocket "offer/add"): the car, how soon and how
 * far the driver is, the price, and the time window (server seconds) the offer stands.
 * Offers sort by the time they were made.
 */
public class Offer implements Cloneable, Comparable<Offer> {

    @SerializedName("Id") private String id;
    @SerializedName("OrderId") private long orderId;
    @SerializedName("Car") private String car;
    @SerializedName("FeedTime") private String feedTime;
    @SerializedName("Distance") private String distance;
    @SerializedName("Price") private String price;
    @SerializedName("StartTime") private long startTime;
    @SerializedName("EndTime") private long endTime;

    private transient boolean accepted;
    private transient long timestamp;

    public String getId() { return id; }
    public String id() { return id; }
    public long getOrderId() { return orderId; }
    public String car() { return car; }
    public String feedTime() { return feedTime; }
    public String distance() { return distance; }
    public String price() { return price; }

    /** When the offer was made, server seconds; the receive time when the server gave none. */
    public long startTime() { return startTime > 0 ? startTime : timestamp; }

    public long endTime() { return endTime; }

    /** Accepted by the client, waiting for the driver to confirm. */
    public boolean isWaitingConfirm() { return accepted; }

    public void setAccepted(boolean accepted) { this.accepted = accepted; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    @Override
    public Offer clone() {
        try {
            return (Offer) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public int compareTo(Offer other) { return Long.compare(startTime(), other.startTime()); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Offer)) return false;
        Offer other = (Offer) o;
        return java.util.Objects.equals(id, other.id) && accepted == other.accepted
                && java.util.Objects.equals(price, other.price) && endTime == other.endTime;
    }

    @Override
    public int hashCode() { return id == null ? 0 : id.hashCode(); }
}
