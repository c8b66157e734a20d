/*
 * Holds the client's account as Gson reads it from the server's PascalCase JSON: name and contact
 * strings, integer statuses and states, bonus points, and boolean permissions. The class has no
 * setters and no logic, so every value comes from parsing and the getters return it unchanged.
 * Keys absent from the reply leave strings null, numbers 0 and booleans false, except the active
 * flag.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * The client's account state from the hello reply: verification statuses, what the client may do
 * and how the name fields may be edited (state 1 = locked).
 */
public class UserProfile {

    /**
     * The name strings stay null when the reply omits them, because Gson sets only the keys that
     * are present.
     */
    @SerializedName("FirstName") private String firstName;
    @SerializedName("LastName") private String lastName;
    @SerializedName("MiddleName") private String middleName;
    @SerializedName("Nickname") private String nickname;
    @SerializedName("Email") private String email;
    @SerializedName("Type") private String type;
    /**
     * Integer statuses are kept as the server's raw codes. A missing key reads as 0, so 0 cannot
     * be told apart from an absent value.
     */
    @SerializedName("IdentityStatus") private int identityStatus;
    @SerializedName("PhoneStatus") private int phoneStatus;
    /**
     * Compare these states with 1 to tell whether the field is locked. A missing key also gives 0
     * here.
     */
    @SerializedName("SurnameState") private int surnameState;
    @SerializedName("PatronymicState") private int patronymicState;
    @SerializedName("BonusPoints") private int bonusPoints;
    @SerializedName("MarketingConsent") private boolean marketingConsent;
    /**
     * Field names drop the Is prefix, but the annotation alone binds the JSON key, so a field can
     * be renamed without changing what is read.
     */
    @SerializedName("IsPaymentAllowed") private boolean paymentAllowed;
    @SerializedName("IsNew") private boolean isNew;
    @SerializedName("IsLoadingEnabled") private boolean loadingEnabled;
    @SerializedName("IsCourier") private boolean courier;
    @SerializedName("RequiresIdentity") private boolean requiresIdentity;
    @SerializedName("IdentityCardVerified") private boolean identityCardVerified;
    @SerializedName("AllowSinglePointOrder") private boolean allowSinglePointOrder;
    @SerializedName("AutoChangeCity") private boolean autoChangeCity;
    /**
     * Starts true because Gson builds the object through the default constructor, which runs this
     * initializer. A reply without IsActive therefore leaves it true, unlike the other flags.
     */
    @SerializedName("IsActive") private boolean active = true;
    /** A legal entity's account: its orders go through the operator (the order panel's "legal" flag). */
    @SerializedName("IsLegal") private boolean legal;
    @SerializedName("IsDisabled") private boolean disabled;
    @SerializedName("IsLocked") private boolean locked;
    @SerializedName("IsProfileComplete") private boolean profileComplete;
    @SerializedName("IsPromocodeAvailable") private boolean promocodeAvailable;
    @SerializedName("IsVerified") private boolean verified;
    @SerializedName("Flags") private int flags;
    @SerializedName("Role") private int role;
    @SerializedName("IsAuthorized") private boolean authorized;
    @SerializedName("IsCardBindingRequired") private boolean cardBindingRequired;
    @SerializedName("IsRoutePointRequired") private boolean routePointRequired;

    /**
     * Getters return the fields as parsed, with no defaults, so the string getters may return
     * null.
     */
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getMiddleName() { return middleName; }
    public String getNickname() { return nickname; }
    public String getEmail() { return email; }
    public String getType() { return type; }
    public int getIdentityStatus() { return identityStatus; }
    public int getPhoneStatus() { return phoneStatus; }
    public int getSurnameState() { return surnameState; }
    public int getPatronymicState() { return patronymicState; }
    public int getBonusPoints() { return bonusPoints; }
    public boolean getMarketingConsent() { return marketingConsent; }
    public boolean isPaymentAllowed() { return paymentAllowed; }
    public boolean isNew() { return isNew; }
    public boolean isLoadingEnabled() { return loadingEnabled; }
    public boolean isCourier() { return courier; }
    public boolean getRequiresIdentity() { return requiresIdentity; }
    public boolean getIdentityCardVerified() { return identityCardVerified; }
    public boolean getAllowSinglePointOrder() { return allowSinglePointOrder; }
    public boolean getAutoChangeCity() { return autoChangeCity; }
    public boolean getActive() { return legal; }
    public boolean isActive() { return active; }
    public boolean isRoutePointRequired() { return routePointRequired; }
    public boolean isDisabled() { return disabled; }
    public boolean isLocked() { return locked; }
    public boolean isProfileComplete() { return profileComplete; }
    public boolean isPromocodeAvailable() { return promocodeAvailable; }
    public boolean isVerified() { return verified; }
    public boolean isAuthorized() { return authorized; }
    public int getRole() { return role; }
    public boolean isCardBindingRequired() { return cardBindingRequired; }
}
