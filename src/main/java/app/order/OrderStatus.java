/*
 * Holds one trip as Gson maps it from the server's JSON, together with the helpers that screens
 * and notifications read it through: status checks, display text, route and service lookups, and
 * conversion into request parameters and a reusable template. The status checks compare the label
 * against the constants, and cancellation counts only once the label is CLOSED. The transient
 * fields hold local state that Gson leaves out of JSON, so clone copies them by hand, while
 * equals, parcels and JSON copies carry server fields only. getExtras builds a fresh parameter map
 * on each call, and toRequestParams adds the chosen payment method and the payment token stored
 * through PaymentData.
 */
package app.order;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.priravik.priravik.struct.JointTripItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.DeliveryInfo;
import app.model.MetaHolder;
import app.model.ObjectWithType;
import app.model.Option;
import app.model.RoutePoint;
import app.model.Template;
import app.model.TripExternalOptions;
import app.model.TripType;
import app.model.PriceDetailsItem;
import app.payment.PaymentMethod;

/**
 * A trip (order) as the server reports it. The status code sits in {@code Status}/label and moves
 * ENTERED (searching) -> DRIVER_SET_PRE / DRIVER_SET (driver assigned) -> WAIT_CLIENT (driver
 * arrived) -> IN_PROGRESS (on the way) -> CLOSED; a closed trip is cancelled when IsCancelled.
 */
public class OrderStatus extends ObjectWithType implements Parcelable, Cloneable {

    /**
     * Status codes the label is compared with. Any other label, or null, makes the is-checks that
     * read the label false, while isActive is true.
     */
    public static final String ENTERED = "ENTERED";
    public static final String DRIVER_SET_PRE = "DRIVER_SET_PRE";
    public static final String DRIVER_SET = "DRIVER_SET";
    public static final String WAIT_CLIENT = "WAIT_CLIENT";
    public static final String IN_PROGRESS = "IN_PROGRESS";
    public static final String CLOSED = "CLOSED";

    @SerializedName("Id") private long id;
    @SerializedName("Uid") private String uid;
    @SerializedName("ExtendWaitTime") private long extendWaitTime;
    @SerializedName("CityId") private Integer cityId;
    /**
     * The server's status code. Every status check reads it, and getDriverStatus returns it when
     * DriverStatus is absent.
     */
    @SerializedName("Status") private String label;
    @SerializedName("StatusText") private String statusText;
    @SerializedName("StatusShortText") private String statusShortText;
    @SerializedName("DriverStatus") private String driverStatus;
    @SerializedName("WaitStatus") private String waitStatus;
    @SerializedName("Closed") private String closed;
    /**
     * Read only through isCancelled and isClosedAndNotCancelled, so it has an effect only when the
     * label is CLOSED.
     */
    @SerializedName("IsCancelled") private boolean cancelled;
    @SerializedName("IsCancelledByClient") private boolean cancelledByClient;
    @SerializedName("StatusWithoutTariff") private boolean statusWithoutTariff;
    @SerializedName("Driver") private String driver;
    @SerializedName("DriverPhoto") private Photo driverPhoto;
    @SerializedName("Plate") private Plate plate;
    @SerializedName("Car") private String car;
    @SerializedName("Tariffs") private ArrayList<Integer> tariffs;
    @SerializedName("RouteEx") private ArrayList<RoutePoint> routeEx;
    @SerializedName("Date") private String date;
    @SerializedName("DateEx") private String dateEx;
    @SerializedName("DateText") private String dateText;
    @SerializedName("DateCreateTimeStamp") private long dateCreateTimeStamp;
    @SerializedName("Timestamp") private long timestamp;
    @SerializedName("Distance") private long distance;
    /**
     * Boxed, so an absent value stays null rather than becoming false.
     */
    @SerializedName("AllowCallToDriver") private Boolean allowCallToDriver;
    @SerializedName("AllowChatToDriver") private Boolean allowChatToDriver;
    @SerializedName("UpdatedAt") private long updatedAt;
    @SerializedName("OrderDistance") private Float orderDistance;
    /**
     * A positive value counts as a running timer in isTripChanged and as an estimate in
     * hasArrivalEstimate.
     */
    @SerializedName("TimeToArrival") private Integer timeToArrival;
    /**
     * A positive value means a waiting timer is running, which lets isTripChanged ask for a redraw
     * every minute.
     */
    @SerializedName("WaitingDeadline") private long waitingDeadline;
    @SerializedName("Price") private Double price;
    @SerializedName("PriceString") private String priceString;
    @SerializedName("CurrencyCode") private String currencyCode;
    /**
     * getAccount reads null as 0, and setAccount stores 0 instead of null.
     */
    @SerializedName("AccountId") private Integer account;
    @SerializedName("PaymentType") private String paymentType;
    @SerializedName("PaymentMethodType") private String paymentMethodType;
    @SerializedName("Payment") private List<PriceDetailsItem> payment;
    @SerializedName("CarrierId") private Integer carrierId;
    @SerializedName("Rem") private String rem;
    @SerializedName("Remark") private String remark;
    @SerializedName("OtherPhone") private String otherPhone;
    @SerializedName("Services") private String servicesString;
    @SerializedName("ServicesEx") private ArrayList<Option> services;
    @SerializedName("RideOptions") private ArrayList<Option> rideOptions;
    @SerializedName("DeliveryInfo") private DeliveryInfo deliveryInfo;
    @SerializedName("AllowedChanges") private AllowedChanges allowedChangesResponse;
    @SerializedName("ConfirmationCode") private ConfirmationCode confirmationCode;
    @SerializedName("MarkerColor") private String markerColor;
    @SerializedName("PositiveReview") private String positiveReview;
    @SerializedName("NegativeReview") private String negativeReview;
    @SerializedName("AllowReview") private boolean allowReview;
    @SerializedName("AddEndPointPrompt") private boolean addEndPointPrompt;
    @SerializedName("IsFeatureTimeoutB") private boolean featureTimeoutB;
    @SerializedName("IsFeatureTimeoutC") private boolean featureTimeoutC;
    /**
     * isAuctionInProgress treats a non-null value as a running auction, but only while the label
     * is ENTERED.
     */
    @SerializedName("AuctionButton") private String auctionButton;
    @SerializedName("OrderCancelAftereffect") private String orderCancelAftereffect;
    @SerializedName("AdditionalInfoIAmOut") private String additionalInfoIAmOut;
    @SerializedName("AddressDescription") private String addressDescription;
    @SerializedName("JointTripItem") private JointTripItem jointTripItem;
    @SerializedName("PendingDialogs") private ArrayList<Map<String, Object>> pendingDialogs;
    /**
     * Extra request parameters from the server. getExtras copies them first, so its own keys
     * override any with the same name.
     */
    @SerializedName("Extras") private HashMap<String, Object> extras;
    @SerializedName("PointEditingAlert") private String pointEditingAlert;
    @SerializedName("PaymentMethodId") private Integer paymentMethodId;
    /**
     * getOrderKey falls back to uid when this is null.
     */
    @SerializedName("OrderKey") private String orderKey;
    @SerializedName("Performer") private Performer performer;
    @SerializedName("IsFeatureTimeoutD") private boolean featureTimeoutD;
    /**
     * Server seconds. A value of 0 or less means there is no deadline, so isSpeedSearchExpired
     * stays false.
     */
    @SerializedName("SpeedSearchDeadline") private long speedSearchDeadline;
    @SerializedName("ServicesDialogs") private ArrayList<ServiceDialogItem> servicesDialogs;

    /**
     * These transient fields are local state. Gson skips them, so they are lost in parcels and
     * ignored by equals, and clone copies them across by reference.
     */
    private transient TripExternalOptions timeSync;
    private transient TripExternalOptions externalOptions;
    private transient Integer localOverrideStatusResourceId;
    private transient boolean animating;

    /**
     * Creates an empty trip with id 0 and the common trip type.
     */
    public OrderStatus() {
        this(0L);
    }

    public OrderStatus(long id) {
        this(id, TripType.COMMON_TRIP);
    }

    protected OrderStatus(long id, TripType type) {
        super(type);
        this.id = id;
    }

    // ids

    public long getId() { return id; }
    public long id() { return id; }
    public void setId(long id) { this.id = id; }
    public long getTripId() { return id; }
    public long getOrderId() { return id; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public long getExtendWaitTime() { return extendWaitTime; }
    public void setExtendWaitTime(long extendWaitTime) { this.extendWaitTime = extendWaitTime; }
    public Integer getCityId() { return cityId; }
    /**
     * Reads a null city as 0.
     */
    public int cityId() { return cityId == null ? 0 : cityId; }
    public void setCityId(Integer cityId) { this.cityId = cityId; }

    // status

    @Override public String getLabel() { return label; }
    @Override public void setLabel(String label) { this.label = label; }
    public String getStatus() { return label; }
    public void setStatus(String status) { this.label = status; }
    public String getStatusText() { return statusText; }
    public String getStatusShortText() { return statusShortText; }
    /** Whether the client may call / write to the driver of this trip. */
    public Boolean getAllowCallToDriver() { return allowCallToDriver; }
    public Boolean getAllowChatToDriver() { return allowChatToDriver; }
    /**
     * Falls back to the main status code when the server sends no separate driver status.
     */
    public String getDriverStatus() { return driverStatus == null ? label : driverStatus; }
    public String getWaitStatus() { return waitStatus; }
    public String getClosed() { return closed; }
    public boolean getStatusWithoutTariff() { return statusWithoutTariff; }
    public Integer getLocalOverrideStatusResourceId() { return localOverrideStatusResourceId; }
    public void setLocalOverrideStatusResourceId(Integer id) { this.localOverrideStatusResourceId = id; }

    public boolean isEntered() { return ENTERED.equals(label); }
    public boolean isEnteredStatus() { return isEntered(); }
    /**
     * Both assignment stages count as driver set, so ENTERED and WAIT_CLIENT give false.
     */
    public boolean isDriverSet() { return DRIVER_SET.equals(label) || DRIVER_SET_PRE.equals(label); }
    public boolean isDriverArrived() { return WAIT_CLIENT.equals(label); }
    public boolean isWaitingForClientOrMisDo() { return WAIT_CLIENT.equals(label); }
    public boolean isInProgress() { return IN_PROGRESS.equals(label); }
    public boolean isClosed() { return CLOSED.equals(label); }
    public boolean isInProgress2() { return isInProgress(); }
    @Override public boolean isCompleted() { return isClosed(); }
    /**
     * A cancel flag on a trip whose label is not CLOSED gives false here.
     */
    @Override public boolean isCancelled() { return isClosed() && cancelled; }
    /**
     * Needs all three: the trip is closed, it is cancelled, and the client cancelled it.
     */
    public boolean isCancelledByClient() { return isCancelled() && cancelledByClient; }
    public boolean isClosedAndNotCancelled() { return isClosed() && !cancelled; }
    public boolean isFinished() { return isClosed(); }
    /**
     * True for any label other than CLOSED, including null or an unknown code.
     */
    public boolean isActive() { return !isClosed(); }
    public boolean isAuctionInProgress() { return isEntered() && auctionButton != null; }
    public boolean isAllowReview() { return allowReview; }
    public boolean isAddEndPointPrompt() { return addEndPointPrompt; }
    public boolean getIsFeatureTimeoutB() { return featureTimeoutB; }
    public boolean getIsFeatureTimeoutC() { return featureTimeoutC; }
    public boolean getIsFeatureTimeoutD() { return featureTimeoutD; }
    public boolean isSearchingDriver() { return isEntered(); }

    /** The time the search may run before a speed-up is offered has passed (server seconds). */
    public boolean isSpeedSearchExpired() {
        // Integer division turns milliseconds into whole seconds before the compare. For example,
        // a deadline of 1000 with the clock at 1,000,999 ms gives 1000, so the search counts as
        // expired.
        return speedSearchDeadline > 0 && System.currentTimeMillis() / 1000 >= speedSearchDeadline;
    }

    /**
     * Whether the screen must show this trip again: its status or driver differ from the previous
     * state, or it runs a timer (waiting, arrival) and a minute has passed since the last update.
     */
    public boolean isTripChanged(OrderStatus previous, long lastElapsedRealtime) {
        // With no previous state, the trip is being shown for the first time.
        if (previous == null) return true;
        // TextUtils.equals treats two nulls as equal, so a driver still unknown on both sides is
        // not a change.
        if (!TextUtils.equals(label, previous.label) || !TextUtils.equals(driver, previous.driver)) return true;
        boolean hasTimer = waitingDeadline > 0 || (timeToArrival != null && timeToArrival > 0);
        // lastElapsedRealtime must come from the same SystemClock.elapsedRealtime clock. For
        // example, timeToArrival 5, a last update at 100,000 ms and now 161,000 ms give 61,000 ≥
        // 60,000, so the trip is redrawn.
        return hasTimer && SystemClock.elapsedRealtime() - lastElapsedRealtime >= 60_000L;
    }

    public List<ServiceDialogItem> getServicesDialogs() { return servicesDialogs; }
    public boolean hasArrivalEstimate() { return timeToArrival != null && timeToArrival > 0; }
    public boolean isAnimating() { return animating; }
    public void setAnimating(boolean animating) { this.animating = animating; }

    // times

    public String getDate() { return date; }
    public String getDateEx() { return dateEx; }
    public void setDateEx(String dateEx) { this.dateEx = dateEx; }
    public String getDateText() { return dateText; }
    /**
     * Returns a new wrapper on each call, or null when the server sent no date text.
     */
    public DateInfo getDateInfo() { return dateText == null ? null : new DateInfo(dateText); }
    public long getDateCreateTimeStamp() { return dateCreateTimeStamp; }
    @Override public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    @Override public long getDistance() { return distance; }
    @Override public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public Float getOrderDistance() { return orderDistance; }
    public Integer getTimeToArrival() { return timeToArrival; }
    public long getWaitingDeadline() { return waitingDeadline; }
    public TripExternalOptions getTimeSync() { return timeSync; }
    public void setTimeSync(TripExternalOptions timeSync) { this.timeSync = timeSync; }
    public TripExternalOptions getExternalOptions() { return externalOptions; }
    public void setExternalOptions(TripExternalOptions externalOptions) { this.externalOptions = externalOptions; }

    // driver

    public String getDriver() { return driver; }
    public Photo getDriverPhoto() { return driverPhoto; }
    public Plate getPlate() { return plate; }
    public String getCar() { return car; }
    public ConfirmationCode getConfirmationCode() { return confirmationCode; }

    /** The plate number, or the car when no plate is known. */
    public SpannableString buildPlateSpannable(Context context, Bitmap image) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The plate number wins over the car, and with neither the result is empty.
        if (plate != null && !TextUtils.isEmpty(plate.number)) builder.append(plate.number);
        else if (!TextUtils.isEmpty(car)) builder.append(car);
        return SpannableString.valueOf(builder);
    }

    /** Car and plate in one line, e.g. "White Kia · A123BC". */
    public SpannableString buildTitle(Context context, Bitmap image) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(car)) builder.append(car);
        CharSequence plateText = buildPlateSpannable(context, image);
        // Checking the plate number again keeps the car from being appended twice. With car "Kia"
        // and no plate, plateText is also "Kia", and the title stays "Kia" rather than "Kia ·
        // Kia".
        if (plate != null && !TextUtils.isEmpty(plate.number) && plateText.length() > 0) {
            // The spaced middle dot goes in only when the car text came first.
            if (builder.length() > 0) builder.append(" \u00b7 ");
            builder.append(plateText);
        }
        return SpannableString.valueOf(builder);
    }

    /**
     * Puts the status text and the car title on separate lines, and adds the newline only when
     * both parts are present.
     */
    public SpannableString buildStatusIAmOutText(Context context, Bitmap image) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(statusText)) builder.append(statusText);
        CharSequence title = buildTitle(context, image);
        if (title.length() > 0) {
            if (builder.length() > 0) builder.append('\n');
            builder.append(title);
        }
        return SpannableString.valueOf(builder);
    }

    // route

    public ArrayList<RoutePoint> getRouteEx() {
        // Created lazily and kept, so callers get the trip's own list, and changing it alters the
        // route and every later request map.
        if (routeEx == null) routeEx = new ArrayList<>();
        return routeEx;
    }

    public void setRouteEx(ArrayList<RoutePoint> routeEx) { this.routeEx = routeEx; }
    public List<RoutePoint> getRoutePoints() { return getRouteEx(); }
    /**
     * A shallow copy: the list can be changed freely, but its points still belong to the trip.
     */
    public List<RoutePoint> getRouteState() { return new ArrayList<>(getRouteEx()); }

    public RoutePoint getPoint() {
        ArrayList<RoutePoint> route = getRouteEx();
        // The first point, or null on an empty route.
        return route.isEmpty() ? null : route.get(0);
    }

    public boolean isRouteEmptyAt(int index) {
        ArrayList<RoutePoint> route = getRouteEx();
        // An index out of range counts as empty, as do null points and points without an address.
        if (index < 0 || index >= route.size()) return true;
        RoutePoint point = route.get(index);
        return point == null || TextUtils.isEmpty(point.getAddress());
    }

    /** A return route: more than two points whose last one comes back to the first. */
    public boolean isReturnRouteMulti() {
        ArrayList<RoutePoint> route = getRouteEx();
        // Routes of two points or fewer never count, even when both points are the same place.
        if (route.size() <= 2) return false;
        RoutePoint first = route.get(0);
        RoutePoint last = route.get(route.size() - 1);
        // A null first or last point gives false, and isSamePlace decides what counts as the same
        // place.
        return first != null && last != null && first.isSamePlace(last);
    }

    public String getAddressDescription() { return addressDescription; }

    // tariffs, payment, options

    public ArrayList<Integer> getTariffs() { return tariffs; }
    public void setTariffs(ArrayList<Integer> tariffs) { this.tariffs = tariffs; }
    public List<Integer> getCodes() { return tariffs; }
    /**
     * Returns an empty list in place of null. That list is not stored, so adding to it does not
     * change the trip.
     */
    public List<Integer> getTariffClassIds() { return tariffs == null ? new ArrayList<>() : tariffs; }
    public Integer getCarrierId() { return carrierId; }
    public void setCarrierId(Integer carrierId) { this.carrierId = carrierId; }

    public int getAccount() { return account == null ? 0 : account; }
    public int getAccountOrZero() { return getAccount(); }
    /**
     * Stores null as 0, matching getAccount.
     */
    public void setAccount(Integer account) { this.account = account == null ? 0 : account; }
    public String getPaymentType() { return paymentType; }
    public void setPaymentType(String paymentType) { this.paymentType = paymentType; }
    /**
     * This int overload writes the account, not the paymentType string.
     */
    public void setPaymentType(int paymentId) { this.account = paymentId; }
    public String getPaymentMethodType() { return paymentMethodType; }
    /**
     * A non-null method type also overwrites paymentType, so getPaymentType and getExtras report
     * it. Null leaves paymentType as it was.
     */
    public void setPaymentMethodType(String type) { this.paymentMethodType = type; if (type != null) this.paymentType = type; }

    public PaymentData getPaymentData() {
        // Creating the options here gives PaymentData a target in every case, and a token written
        // through it reaches toRequestParams as "paymentData".
        if (externalOptions == null) externalOptions = new TripExternalOptions();
        return new PaymentData(externalOptions);
    }

    /** The price broken down by what is paid how (entries of title, description and amount). */
    public List<PriceDetailsItem> getPayment() { return payment; }

    public Double getPrice() { return price; }
    public String getPriceString() { return priceString; }
    public String getCurrencyCode() { return currencyCode; }
    /**
     * The payment method type wins over the payment type when both are set.
     */
    public Cost getCost() { return new Cost(priceString, paymentMethodType != null ? paymentMethodType : paymentType); }

    public List<Option> getServices() { return services; }

    /** With onlyVisible the hidden options are left out. */
    public List<Option> getServices(boolean onlyVisible) {
        // A null list stays null even with onlyVisible. Otherwise onlyVisible gives a new filtered
        // list and leaves the trip's own list untouched.
        if (services == null || !onlyVisible) return services;
        ArrayList<Option> list = new ArrayList<>();
        for (Option option : services) if (option.getVisible()) list.add(option);
        return list;
    }

    public List<Integer> serviceIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        // Empty, not null, when there are no services.
        if (services != null) for (Option option : services) ids.add(option.getId());
        return ids;
    }

    public String getServicesString() { return servicesString; }
    public void setServicesString(String servicesString) { this.servicesString = servicesString; }

    public void updateServices(List<Option> options) { updateServices(options, false); }

    /**
     * Without isReset the given options replace the ones with the same id and are added when new;
     * with it they replace the whole list.
     */
    public void updateServices(List<Option> options, boolean isReset) {
        // On the first update or a reset, the given list is copied so later changes to it do not
        // reach the trip, and null options clear the services.
        if (isReset || services == null) {
            services = options == null ? null : new ArrayList<>(options);
            return;
        }
        // Merging null options changes nothing.
        if (options == null) return;
        for (Option option : options) {
            int found = -1;
            for (int i = 0; i < services.size(); i++) {
                // Each option replaces the first one with its id, or goes to the end. For example,
                // services [1:A, 2:B] merged with [2:B2, 3:C] become [1:A, 2:B2, 3:C], and the
                // existing order is kept.
                if (services.get(i).getId() == option.getId()) { found = i; break; }
            }
            if (found >= 0) services.set(found, option); else services.add(option);
        }
    }

    /**
     * Falls back to the services list when the server sends no ride options.
     */
    public List<Option> getRideOptions() { return rideOptions != null ? rideOptions : services; }
    public List<Option> getOptions() { return services; }
    public String getPointEditingAlert() { return pointEditingAlert; }
    /**
     * Falls back to the account, which is 0 when that is null as well.
     */
    public Integer getPaymentMethodId() { return paymentMethodId != null ? paymentMethodId : getAccount(); }
    public String getOrderKey() { return orderKey != null ? orderKey : uid; }
    public Performer getPerformer() { return performer; }

    /** The trip as request parameters, paid with the given method (or its own when null). */
    public MetaHolder toRequestParams(PaymentMethod method) {
        // getExtras returns a fresh map, so the keys put here never reach the extras field.
        Map<String, Object> map = getExtras();
        if (method != null) {
            // The chosen method's id replaces the trip's own account, and its type replaces
            // paymentType when it has one.
            map.put("account", String.valueOf(method.getId()));
            if (method.getType() != null) map.put("paymentType", method.getType());
        }
        if (externalOptions != null && externalOptions.getPaymentData() != null) {
            map.put("paymentData", externalOptions.getPaymentData());
        }
        // The holder carries only the map built above.
        MetaHolder holder = new MetaHolder() { };
        holder.setExtras(map);
        return holder;
    }

    public MetaHolder getTrip(PaymentMethod method) { return toRequestParams(method); }

    public DeliveryInfo getDeliveryInfo() { return deliveryInfo; }
    public void setDeliveryInfo(DeliveryInfo deliveryInfo) { this.deliveryInfo = deliveryInfo; }
    public AllowedChanges getAllowedChangesResponse() { return allowedChangesResponse; }
    public void setAllowedChangesResponse(AllowedChanges allowed) { this.allowedChangesResponse = allowed; }

    public String getRem() { return rem; }
    public void setRem(String rem) { this.rem = rem; }
    public String getRemString() { return remark; }
    /**
     * Prefers remark and falls back to rem. getRemString gives remark alone, and getComment gives
     * rem alone.
     */
    public String getRemark() { return remark != null ? remark : rem; }
    public String getComment() { return rem; }
    public void setComment(String comment) { this.rem = comment; }
    public String getOtherPhone() { return otherPhone; }
    public void setOtherPhone(String otherPhone) { this.otherPhone = otherPhone; }
    public String getMarkerColor() { return markerColor; }
    public void setMarkerColor(String markerColor) { this.markerColor = markerColor; }
    public String getPositiveReview() { return positiveReview; }
    public String getNegativeReview() { return negativeReview; }
    public String getAuctionButton() { return auctionButton; }
    public String getOrderCancelAftereffect() { return orderCancelAftereffect; }
    public String getAdditionalInfoIAmOut() { return additionalInfoIAmOut; }
    public JointTripItem getJointTripItem() { return jointTripItem; }
    public void setJointTripItem(JointTripItem item) { this.jointTripItem = item; }
    /**
     * Returns an empty list instead of null, and does not store it back.
     */
    public List<Map<String, Object>> getPendingDialogs() { return pendingDialogs == null ? new ArrayList<>() : pendingDialogs; }

    public Map<String, Object> getExtras() {
        // Server extras go in first, so the trip's own keys below overwrite any server key with
        // the same name. For example, an extra "id" of "x" on a trip with id 42 ends up as "42".
        HashMap<String, Object> map = extras == null ? new HashMap<>() : new HashMap<>(extras);
        map.put("id", String.valueOf(id));
        if (tariffs != null) map.put("tariffs", tariffs);
        if (paymentType != null) map.put("paymentType", paymentType);
        // The account always goes in, as "0" when unset, just as the id always goes in as a
        // string.
        map.put("account", String.valueOf(getAccount()));
        if (rem != null) map.put("rem", rem);
        if (dateEx != null) map.put("dateEx", dateEx);
        if (services != null) map.put("servicesex", services);
        // The route always goes in, empty when there is none, and it is the trip's own live list
        // rather than a copy.
        map.put("route", getRouteEx());
        return map;
    }

    // templates

    public Template toTemplate() {
        Template template = new Template();
        ArrayList<RoutePoint> route = new ArrayList<>();
        // Route points are cloned one by one with nulls kept, so editing the template's route does
        // not move the trip's points.
        for (RoutePoint point : getRouteEx()) route.add(point == null ? null : point.clone());
        template.setRoute(route);
        template.setAccount(account);
        template.setPaymentType(paymentType);
        template.setTariffs(tariffs);
        template.setServicesString(servicesString);
        template.setServices(services, true);
        template.setRem(rem);
        template.setDeliveryInfo(deliveryInfo);
        template.setMarkerColor(markerColor);
        return template;
    }

    public Template createTemplate() {
        Template template = toTemplate();
        // Returns the same template as toTemplate, with buildName run on it.
        template.buildName();
        return template;
    }

    // copies and parcels

    @Override
    public OrderStatus clone() {
        Gson gson = new Gson();
        // A JSON round trip gives a deep copy of every server field. Gson skips transient fields,
        // so the four below are copied by hand.
        OrderStatus copy = gson.fromJson(gson.toJson(this), OrderStatus.class);
        // These are shared, not copied, so the copy and the original point to the same external
        // options and time sync.
        copy.timeSync = timeSync;
        copy.externalOptions = externalOptions;
        copy.localOverrideStatusResourceId = localOverrideStatusResourceId;
        copy.animating = animating;
        return copy;
    }

    public OrderStatus copy() { return clone(); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OrderStatus)) return false;
        Gson gson = new Gson();
        // Equality compares the JSON of both objects, so transient state is ignored. Objects with
        // equal JSON also share an id, which keeps this consistent with hashCode.
        return gson.toJson(this).equals(gson.toJson(o));
    }

    @Override
    public int hashCode() { return Long.hashCode(id); }

    @Override
    public String toString() { return "OrderStatus(id=" + id + ", status=" + label + ")"; }

    @Override
    public int describeContents() { return 0; }

    /** Parcelled as its JSON, so every server field travels. */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Transient fields are not in the JSON, so they are lost across the parcel.
        parcel.writeString(new Gson().toJson(this));
    }

    public static final Creator<OrderStatus> CREATOR = new Creator<OrderStatus>() {
        @Override
        public OrderStatus createFromParcel(Parcel source) {
            // Reads back the single JSON string that writeToParcel wrote.
            return new Gson().fromJson(source.readString(), OrderStatus.class);
        }

        @Override
        public OrderStatus[] newArray(int size) { return new OrderStatus[size]; }
    };

    // parts

    /** A service the server offers for the trip (speed up the search...). */
    public static class ServiceDialogItem {
        @SerializedName("Type") public String type;
        @SerializedName("Title") public String title;
        @SerializedName("Text") public String text;
        public String getType() { return type; }
        public String getTitle() { return title; }
        public String getText() { return text; }
    }

    /**
     * The assigned performer's name and vehicle. The vehicle carries its own plate in the same
     * Plate shape the trip uses.
     */
    public static class Performer {
        @SerializedName("Name") public String name;
        @SerializedName("Vehicle") public Vehicle vehicle;
        public String getName() { return name; }
        public Vehicle getVehicle() { return vehicle; }
    }

    public static class Vehicle {
        @SerializedName("Model") public String model;
        @SerializedName("Plate") public Plate plate;
        public String getModel() { return model; }
        public Plate getPlate() { return plate; }
    }

    public static class Photo {
        @SerializedName("Url") public String url;
        public String getUrl() { return url; }
    }

    /**
     * Used both for the trip's plate and inside Vehicle. The display builders read only the
     * number.
     */
    public static class Plate {
        @SerializedName("Number") public String number;
        @SerializedName("ImageUrl") public String imageUrl;
        public String getNumber() { return number; }
        public String getImageUrl() { return imageUrl; }
    }

    public static class ConfirmationCode {
        @SerializedName("Code") public String code;
        public String getCode() { return code; }
        /** The text shown under the code (what to tell the driver). */
        @SerializedName("Hint") public String hint;
        public String getHint() { return hint; }
    }

    public static class DateInfo {
        private final String dateText;
        public DateInfo(String dateText) { this.dateText = dateText; }
        public String getDateText() { return dateText; }
    }

    /**
     * The price text paired with the payment type that getCost chose.
     */
    public static class Cost {
        private final String price;
        private final String payment;
        public Cost(String price, String payment) { this.price = price; this.payment = payment; }
        public String getPrice() { return price; }
        public String getPayment() { return payment; }
    }

    /** The payment token travels in the trip's external options. */
    public static class PaymentData {
        private final TripExternalOptions options;
        PaymentData(TripExternalOptions options) { this.options = options; }
        /**
         * Reads and writes go straight to the options object the trip holds, so a token set here
         * shows up in the trip's external options.
         */
        public String getPaymentData() { return options.getPaymentData(); }
        public void setPaymentData(String token) { options.setPaymentData(token); }
    }
}
