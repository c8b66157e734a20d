/*
 * Gson reads the hello reply into these fields by the names in @SerializedName. The client only
 * adds helloReceiveTime, which is transient, so Gson neither reads nor writes it. Most getters
 * return a field as it was read. Some add fallbacks: getErrorMessage falls back to message,
 * getProfileFields gives an empty list for null, the name getters reach into userProfile and
 * return null without it, and getName joins the first and last names or falls back to the
 * nickname. Several getters are second names for one field, so callers using either name read the
 * same value.
 */
package app.login;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.model.AnalyticsSettings;
import app.model.City;
import app.model.ClientLocation;
import app.model.KeyValue;
import app.model.LogoStyle;
import app.model.MenuItem2;
import app.model.ProfileField;
import app.model.RoutePoint;
import app.model.UserProfile;
import kaspro.KasproState;

/**
 * The hello reply: the session (login, token, phone id), the client's city, the websocket location,
 * the profile state and fields, the menu config, and the server time to sync trip timers with.
 */
public class LoginResponse {

    /**
     * Primitive fields keep the Java default, false or 0, when the reply lacks them, so a missing
     * Success reads as false.
     */
    @SerializedName("Success") private boolean success;
    @SerializedName("Message") private String message;
    /**
     * A reply without Code reads as 0, the same as an explicit 0.
     */
    @SerializedName("Code") private int code;
    @SerializedName("ErrorMessage") private String errorMessage;
    @SerializedName("Login") private String login;
    @SerializedName("Phone") private String phone;
    @SerializedName("IdPhone") private String idPhone;
    @SerializedName("UserToken") private String userToken;
    /**
     * Boxed fields such as accountId, profileId, userId and serverTimestamp stay null when absent,
     * so callers must check them before unboxing.
     */
    @SerializedName("AccountId") private Long accountId;
    @SerializedName("ProfileId") private Long profileId;
    @SerializedName("CallCentre") private String callCentre;
    @SerializedName("Domain") private String domain;
    @SerializedName("IsOnline") private boolean online;
    @SerializedName("AuthorizationRequired") private boolean authorizationRequired;
    @SerializedName("City") private City city;
    @SerializedName("ClientLocation") private ClientLocation clientLocation;
    @SerializedName("UserProfile") private UserProfile userProfile;
    @SerializedName("ProfileFields") private List<ProfileField> profileFields;
    @SerializedName("AlertLevels") private com.priravik.priravik.struct.AlertLevels alertLevels;
    @SerializedName("AnalyticsSettings") private AnalyticsSettings analyticsSettings;
    @SerializedName("LogoStyle") private LogoStyle logoStyle;
    @SerializedName("LogoSettings") private LogoSettings logoSettings;
    @SerializedName("MenuConfig") private MenuConfig menuConfig;
    @SerializedName("ServerTimestamp") private Long serverTimestamp;
    @SerializedName("IsAuthorized") private boolean authorized;
    @SerializedName("UserId") private Long userId;
    /**
     * The getter keeps this spelling as getUniqueid.
     */
    @SerializedName("UniqueId") private String uniqueid;
    @SerializedName("Token") private String token;
    @SerializedName("SessionToken") private String sessionToken;
    @SerializedName("Session") private String session;
    @SerializedName("TimeZoneId") private String timeZoneId;
    @SerializedName("Agreement") private String agreement;
    @SerializedName("IsPendingTrips") private boolean pendingTrips;
    @SerializedName("Point") private RoutePoint routePoint;
    @SerializedName("Placeholders") private Placeholders placeholders;
    @SerializedName("PositiveReviewOptions") private List<KeyValue> positiveReviewOptions;
    @SerializedName("NegativeReviewOptions") private List<KeyValue> negativeReviewOptions;
    @SerializedName("KasproState") private KasproState kasproState;
    @SerializedName("ImagePlaceholders") private ImagePlaceholders imagePlaceholders;
    @SerializedName("AddressSettings") private com.priravik.priravik.feature.address_search.AddressSettings addressSettings;

    /** When the reply arrived, in elapsedRealtime ms; set by the client, not sent. */
    private transient Long helloReceiveTime;

    /**
     * The few setters change the parsed reply in place, so every holder of this object sees the
     * new value.
     */
    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public int getCode() { return code; }
    /**
     * Falls back to message when ErrorMessage is absent; both may be null, and then the result is
     * null.
     */
    public String getErrorMessage() { return errorMessage != null ? errorMessage : message; }
    public String getLogin() { return login; }
    public String getPhone() { return phone; }
    public String getIdPhone() { return idPhone; }
    public String getUserToken() { return userToken; }
    public void setUserToken(String userToken) { this.userToken = userToken; }
    public void setPhone(String phone) { this.phone = phone; }
    public Long getAccountId() { return accountId; }
    public Long getProfileId() { return profileId; }
    public String getCallCentre() { return callCentre; }
    public String getDomain() { return domain; }
    public boolean isOnline() { return online; }
    /**
     * isAuthorizationRequired and isAuthRequired below read the same field, which
     * setAuthorizationRequired can overwrite.
     */
    public boolean isAuthorizationRequired() { return authorizationRequired; }
    public void setAuthorizationRequired(boolean required) { this.authorizationRequired = required; }
    public City getCity() { return city; }
    /**
     * Returns the same field as getCity, so setCity changes both.
     */
    public City getCurrentCity() { return city; }
    public void setCity(City city) { this.city = city; }
    public ClientLocation getClientLocation() { return clientLocation; }
    public UserProfile getUserProfile() { return userProfile; }
    /**
     * A missing list gives a new empty list on each call, so adding to it leaves the reply
     * unchanged; a list from the reply is returned itself, so changes to it are kept.
     */
    public List<ProfileField> getProfileFields() { return profileFields == null ? new ArrayList<>() : profileFields; }
    public AnalyticsSettings getAnalyticsSettings() { return analyticsSettings; }
    public LogoStyle getLogoStyle() { return logoStyle; }
    public LogoSettings getLogoSettings() { return logoSettings; }
    public MenuConfig getMenuConfig() { return menuConfig; }
    /**
     * Returns the same object as getMenuConfig.
     */
    public MenuConfig getLoginMenuConfig() { return menuConfig; }
    public Long getServerTimestamp() { return serverTimestamp; }
    /**
     * Null until setHelloReceiveTime is called.
     */
    public Long getHelloReceiveTime() { return helloReceiveTime; }
    public boolean isAuthorized() { return authorized; }
    public boolean isAuthRequired() { return authorizationRequired; }
    public Long getUserId() { return userId; }
    public String getUniqueid() { return uniqueid; }
    public String getToken() { return token; }
    public String getSessionToken() { return sessionToken; }
    public String getSession() { return session; }
    public String getTimeZoneId() { return timeZoneId; }
    public String getAgreement() { return agreement; }
    public boolean isPendingTrips() { return pendingTrips; }
    /**
     * Returns the same field as getCallCentre.
     */
    public String getCallCenter() { return callCentre; }
    public RoutePoint getRoutePoint() { return routePoint; }
    public com.priravik.priravik.feature.address_search.AddressSettings getAddressSettings() { return addressSettings; }
    /**
     * Returns the same object as getUserProfile.
     */
    public UserProfile getProfile() { return userProfile; }
    /**
     * Goes through getProfileFields, so it gets the same empty-list fallback.
     */
    public List<ProfileField> getFields() { return getProfileFields(); }
    /** The battery and volume levels below which the trip screen warns the client. */
    public com.priravik.priravik.struct.AlertLevels getAlertLevels() { return alertLevels; }
    public Placeholders getPlaceholders() { return placeholders; }
    public List<KeyValue> getPositiveReviewOptions() { return positiveReviewOptions; }
    public List<KeyValue> getNegativeReviewOptions() { return negativeReviewOptions; }
    public KasproState getKasproState() { return kasproState; }
    public ImagePlaceholders getImagePlaceholders() { return imagePlaceholders; }

    /** The picture shown while a photo loads. */
    public static class ImagePlaceholders {
        @SerializedName("Placeholder") private String placeholder;

        public String getPlaceholder() { return placeholder; }
    }
    /**
     * Each name getter returns null when the reply has no profile, otherwise whatever the profile
     * holds.
     */
    public String getFirstName() { return userProfile == null ? null : userProfile.getFirstName(); }
    public String getLastName() { return userProfile == null ? null : userProfile.getLastName(); }
    public String getMiddleName() { return userProfile == null ? null : userProfile.getMiddleName(); }
    public String getNickname() { return userProfile == null ? null : userProfile.getNickname(); }

    /** The full name: first and last name, the nickname when none is known. */
    public String getName() {
        // The result is built from trimmed, non-blank parts; e.g. " Ann " and "Lee" give "Ann
        // Lee".
        StringBuilder sb = new StringBuilder();
        String first = getFirstName();
        String last = getLastName();
        // A null or blank first name is skipped entirely, so "   " and null give the same result.
        if (first != null && !first.trim().isEmpty()) sb.append(first.trim());
        if (last != null && !last.trim().isEmpty()) {
            // The space goes in only when a first name came before, so a last name alone gives
            // "Lee" with no leading space.
            if (sb.length() > 0) sb.append(' ');
            sb.append(last.trim());
        }
        // With neither name, the nickname is returned as stored, untrimmed, and it may itself be
        // null.
        return sb.length() > 0 ? sb.toString() : getNickname();
    }

    /** Which seasonal splash picture to show ("23feb", "8march", "newyear"). */
    public static class LogoSettings {
        @SerializedName("LogoType") private String logoType;

        public String getLogoType() { return logoType; }
    }

    /** Where the app's placeholder pictures are. */
    public static class Placeholders {
        @SerializedName("Url") private String url;

        public String getUrl() { return url; }
    }
    /**
     * The parameter is boxed, so passing null clears the stored time.
     */
    public void setHelloReceiveTime(Long time) { this.helloReceiveTime = time; }

    /** Which menu entries the hello enables. */
    public static class MenuConfig {
        /**
         * Null when the menu config has no Wallet entry.
         */
        @SerializedName("Wallet") private KasproWallet wallet;
        /**
         * Unlike getProfileFields, this list has no empty fallback, so getItems returns null when
         * Items is absent.
         */
        @SerializedName("Items") private java.util.List<app.model.MenuItem2> items;

        public KasproWallet getWallet() { return wallet; }
        public java.util.List<app.model.MenuItem2> getItems() { return items; }
    }
}
