/*
 * Holds the client's profile as Gson maps it to and from the server's capitalised JSON keys, plus
 * three flags kept only on the device. A profile is either read whole from the server or seeded
 * from the login reply, and is then edited through the setters. clone gives an independent copy to
 * edit.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import app.login.LoginResponse;

/**
 * The client's editable profile (names, email, birthday, gender, identity card, marketing
 * consent), sent back whole by updateProfile.
 */
public class Profile implements Cloneable {

    @SerializedName("Name") private String name;
    @SerializedName("Surname") private String surname;
    @SerializedName("Patronymic") private String patronymic;
    @SerializedName("Email") private String email;
    @SerializedName("EmailConfirmed") private Integer emailConfirmed;
    @SerializedName("Birthday") private String birthday;
    @SerializedName("Gender") private String gender;
    @SerializedName("GenderName") private String genderName;
    @SerializedName("IdentityCard") private String identityCard;
    @SerializedName("MarketingConsent") private Integer marketingConsent;
    @SerializedName("Status") private Integer status;
    @SerializedName("IsRemoved") private boolean removed;
    @SerializedName("Number") private String number;
    @SerializedName("EmailSubscription") private Boolean emailSubscription;
    @SerializedName("Confirmed") private Boolean confirmed;
    @SerializedName("CanDeleteAccount") private boolean canDeleteAccount;

    /**
     * transient keeps these three flags out of Gson's JSON in both directions. In this class they
     * get values only from the login-reply constructor, the setters or clone, so a profile read
     * from JSON starts with all three false.
     */
    private transient boolean identityVerified;
    private transient boolean phoneVerified;
    private transient boolean promoSubscribed;

    public Profile() {
    }

    /** A profile seeded from the hello reply, when the server profile is not loaded yet. */
    public Profile(LoginResponse loginResponse) {
        // A null reply, or a reply without a user profile, leaves every field null or false.
        UserProfile user = loginResponse == null ? null : loginResponse.getUserProfile();
        if (user != null) {
            name = user.getFirstName();
            surname = user.getLastName();
            patronymic = user.getMiddleName();
            email = user.getEmail();
            // The boolean consent becomes the 1/0 code of marketingConsent, and promoSubscribed
            // keeps the same consent as a boolean.
            marketingConsent = user.getMarketingConsent() ? 1 : 0;
            // Only status 1 counts as verified; 0, 2 or any other value gives false.
            identityVerified = user.getIdentityStatus() == 1;
            phoneVerified = user.getPhoneStatus() == 1;
            promoSubscribed = user.getMarketingConsent();
        }
    }

    /** Whether the profile was confirmed (null while unknown). */
    public Boolean getConfirmed() { return confirmed; }
    /** Whether the server offers deleting the account. */
    public boolean getCanDeleteAccount() { return canDeleteAccount; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSurname() { return surname; }
    public void setSurname(String surname) { this.surname = surname; }
    public String getPatronymic() { return patronymic; }
    public void setPatronymic(String patronymic) { this.patronymic = patronymic; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public Integer getEmailConfirmed() { return emailConfirmed; }
    public String getBirthday() { return birthday; }
    public void setBirthday(String birthday) { this.birthday = birthday; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getGenderName() { return genderName; }
    public String getIdentityCard() { return identityCard; }
    /**
     * Setter for identityCard, paired with getIdentityCard despite the shorter name.
     */
    public void setIdentity(String identityCard) { this.identityCard = identityCard; }
    public Integer getMarketingConsent() { return marketingConsent; }
    public void setMarketingConsent(Integer consent) { this.marketingConsent = consent; }
    public Integer getStatus() { return status; }
    public boolean isRemoved() { return removed; }
    /**
     * getFirstName, getLastName, getMiddleName and getBirth return the same fields as getName,
     * getSurname, getPatronymic and getBirthday.
     */
    public String getFirstName() { return name; }
    public String getLastName() { return surname; }
    public String getMiddleName() { return patronymic; }
    public String getBirth() { return birthday; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public Boolean getEmailSubscription() { return emailSubscription; }

    /** The profile's fields, as save errors name them. */
    public static class Field {
        /**
         * One key for each editable text field, so that a save error can point at the field it
         * concerns.
         */
        public enum Key { NAME, SURNAME, PATRONYMIC, EMAIL, BIRTHDAY, GENDER, IDENTITY_CARD, NUMBER }
    }

    @Override
    public Profile clone() {
        try {
            // Object.clone copies every field, including the transient flags. The fields are
            // Strings, boxed numbers and primitives, none of them mutable, so the shallow copy is
            // independent. The class implements Cloneable, so the AssertionError branch is not
            // reached.
            return (Profile) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
    public boolean isIdentityVerified() { return identityVerified; }
    public void setIdentityVerified(boolean verified) { this.identityVerified = verified; }
    public boolean isPhoneVerified() { return phoneVerified; }
    public void setPhoneVerified(boolean verified) { this.phoneVerified = verified; }
    public boolean isPromoSubscribed() { return promoSubscribed; }
    public void setPromoSubscribed(boolean subscribed) { this.promoSubscribed = subscribed; }
}
