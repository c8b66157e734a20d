/*
 * Gson-mapped payment method whose getters fill gaps from sibling fields: a missing typeName or
 * code falls back to type, title to name, and paymentId to id. Boxed Booleans keep "not sent"
 * (null) apart from false, and each getter picks its own default for null. Both clone and the
 * Parcelable path round-trip the whole object through Gson JSON, so every serialized field, nested
 * cards and account included, carries over. Equality compares a chosen subset of fields, and the
 * hash uses two of them.
 */
package app.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A way to pay for a trip as the server lists it: Cash (id 0), Card (with bound cards), a company
 * account, GooglePay, a wallet...
 */
public class PaymentMethod implements Parcelable, Cloneable {

    /**
     * Primitive, so a payload without Id reads as 0, which isCash counts as cash.
     */
    @SerializedName("Id") private int id;
    @SerializedName("Type") private String type;
    @SerializedName("TypeId") private Integer typeId;
    @SerializedName("TypeName") private String typeName;
    @SerializedName("Code") private String code;
    @SerializedName("Name") private String name;
    @SerializedName("Title") private String title;
    @SerializedName("Subtitle") private String subtitle;
    @SerializedName("Description") private String description;
    @SerializedName("HtmlDescription") private String htmlDescription;
    @SerializedName("PremiumBadgeText") private String premiumBadgeText;
    @SerializedName("Icon") private String icon;
    /**
     * A null here means the server didn't send the flag. getEnabled and isVerified then give true;
     * isActive, isSelected and isBlocked give false.
     */
    @SerializedName("Enabled") private Boolean enabled;
    @SerializedName("IsActive") private Boolean isActive;
    @SerializedName("IsSelected") private Boolean isSelected;
    @SerializedName("IsBlocked") private Boolean isBlocked;
    @SerializedName("IsVerified") private Boolean verified;
    @SerializedName("IsPersonal") private Boolean personal;
    @SerializedName("Balance") private Double balance;
    @SerializedName("PaymentId") private Integer paymentId;
    @SerializedName("AddCard") private Boolean addCard;
    @SerializedName("CardBinding") private Boolean cardBinding;
    @SerializedName("BindingAllowed") private Boolean bindingAllowed;
    @SerializedName("Cards") private ArrayList<BankCard> cards;
    @SerializedName("Card") private BankCard card;
    @SerializedName("DebtInfo") private String debtInfo;
    @SerializedName("Account") private Account account;
    @SerializedName("UpdatedAt") private long updatedAt;

    public PaymentMethod() {
    }

    /**
     * Every other field stays null, so the getters fall back; for example, getTitle returns name
     * and getPaymentId returns id.
     */
    public PaymentMethod(int id, String type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public int getId() { return id; }
    public int id() { return id; }
    public void setId(int id) { this.id = id; }
    public String getType() { return type; }
    public String type() { return type; }
    public void setType(String type) { this.type = type; }
    public Integer getTypeId() { return typeId; }
    public void setTypeId(Integer typeId) { this.typeId = typeId; }
    public String getTypeName() { return typeName != null ? typeName : type; }
    public void setTypeName(String typeName) { this.typeName = typeName; }
    public String getCode() { return code != null ? code : type; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTitle() { return title != null ? title : name; }
    public void setTitle(String title) { this.title = title; }
    public String getSubtitle() { return subtitle; }
    public String getDescription() { return description; }
    public String getHtmlDescription() { return htmlDescription; }
    public void setHtmlDescription(String htmlDescription) { this.htmlDescription = htmlDescription; }
    public String getPremiumBadgeText() { return premiumBadgeText; }
    public String getIcon() { return icon; }
    public Boolean getEnabled() { return enabled == null ? Boolean.TRUE : enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
    public boolean isActive() { return Boolean.TRUE.equals(isActive); }
    public void setActive(Boolean active) { this.isActive = active; }
    public boolean isSelected() { return Boolean.TRUE.equals(isSelected); }
    public void setSelected(Boolean selected) { this.isSelected = selected; }
    public boolean isBlocked() { return Boolean.TRUE.equals(isBlocked); }
    public boolean isVerified() { return verified == null || verified; }
    /** Whether an account is the user's own (true) or a corporate one (false); null when not told. */
    public Boolean getIsPersonal() { return personal; }
    public Double getBalance() { return balance; }
    /**
     * Falls back to id; for example, id 7 with no PaymentId gives 7.
     */
    public Integer getPaymentId() { return paymentId != null ? paymentId : id; }
    public void setPaymentId(Integer paymentId) { this.paymentId = paymentId; }
    public Boolean getAddCard() { return addCard; }
    public Boolean getCardBinding() { return cardBinding; }
    /**
     * An explicit BindingAllowed wins; for example, BindingAllowed false with CardBinding true
     * gives false. Without it, only CardBinding true allows binding.
     */
    public boolean isBindingAllowed() { return bindingAllowed != null ? bindingAllowed : Boolean.TRUE.equals(cardBinding); }
    public boolean isAddingAllowed() { return Boolean.TRUE.equals(addCard); }
    /**
     * May be null; use cards() for a non-null list.
     */
    public List<BankCard> getCards() { return cards; }
    /**
     * The empty list for null is new and not stored, so adding to it leaves this method unchanged.
     */
    public List<BankCard> cards() { return cards == null ? new ArrayList<>() : cards; }
    /**
     * Copies the list, so later edits to the caller's list don't show here; null stays null.
     */
    public void setCards(List<BankCard> cards) { this.cards = cards == null ? null : new ArrayList<>(cards); }
    public List<BankCard> bankCards() { return cards(); }

    /** The selected card, else the first one. */
    public BankCard getCard() {
        // An explicit Card field wins over the list, even when a listed card is marked selected.
        if (card != null) return card;
        if (cards == null || cards.isEmpty()) return null;
        // Only a card whose isSelected is TRUE counts; null and false are skipped. Cards [A(null),
        // B(true)] give B, and with none selected the first card, A, is returned.
        for (BankCard c : cards) if (Boolean.TRUE.equals(c.isSelected())) return c;
        return cards.get(0);
    }

    /**
     * Follows getCard's choice, so the result is null when there is neither a Card nor any listed
     * card.
     */
    public String cardNumber() {
        BankCard c = getCard();
        return c == null ? null : c.getMaskedNumber();
    }

    /** The number of the account the method charges (the payment account screen's "Account #N"). */
    public Integer getNumber() { return account == null ? null : account.getId(); }
    public String getDebtInfo() { return debtInfo; }
    public Account getAccount() { return account; }
    public long getUpdatedAt() { return updatedAt; }

    /**
     * Either test makes it cash: id 0 with any type, or a "cash" type in any letter case with any
     * id.
     */
    public boolean isCash() { return id == 0 || "Cash".equalsIgnoreCase(type); }

    @Override
    public PaymentMethod clone() {
        // A JSON round-trip gives a deep copy, so the clone's cards and account are new objects
        // that can be changed without touching this one.
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this), PaymentMethod.class);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PaymentMethod)) return false;
        PaymentMethod other = (PaymentMethod) o;
        // Compares the raw fields, so an isActive of null differs from false even though
        // isActive() returns false for both. Cards are compared element by element with BankCard's
        // data-class equals.
        return id == other.id && Objects.equals(type, other.type) && Objects.equals(name, other.name)
                && Objects.equals(isActive, other.isActive) && Objects.equals(isSelected, other.isSelected)
                && Objects.equals(balance, other.balance) && Objects.equals(cards, other.cards);
    }

    /**
     * Uses only id and type, both checked in equals, so equal methods hash alike.
     */
    @Override
    public int hashCode() { return Objects.hash(id, type); }

    @Override
    public String toString() { return "PaymentMethod(id=" + id + ", type=" + type + ", name=" + name + ")"; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The whole object goes into the parcel as one JSON string, and CREATOR must read it back
        // the same way.
        parcel.writeString(new Gson().toJson(this));
    }

    public static final Creator<PaymentMethod> CREATOR = new Creator<PaymentMethod>() {
        @Override
        public PaymentMethod createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), PaymentMethod.class);
        }

        @Override
        public PaymentMethod[] newArray(int size) { return new PaymentMethod[size]; }
    };

    /** The company account a method charges. */
    public static class Account {
        /**
         * Exposed by PaymentMethod.getNumber as the account number.
         */
        @SerializedName("Id") private int id;
        @SerializedName("Name") private String name;

        public int getId() { return id; }
        public String getName() { return name; }
    }
}
