/*
 * Models one configurable option read from JSON through Gson keys, together with the rules the UI
 * applies to it: whether a value is present, required or valid, which error text to show, and how
 * visible the option is for a given order. The value field is the only state the edit helpers
 * change, and updateValue reports whether it really changed. Instances can be copied with clone
 * and passed between Android components as a Parcelable. For that, writeToParcel and OptionCreator
 * must write and read the fields in exactly the same order.
 */
package app.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import app.notification.OptionValidator
import app.notification.UiUtils
import app.ext.formatDecimal
import com.google.gson.annotations.SerializedName
import com.priravik.base.R

/**
 * Every constructor parameter has a default, so Option() builds an empty instance that clone and
 * createFromParcel then fill field by field. A new option starts as type "boolean", visible, and
 * shown at "additional_screen".
 */
class Option(
    @SerializedName(value = "ID") var id: Int = 0,
    @SerializedName(value = "Key") var key: String? = null,
    @SerializedName(value = "Name") var name: String? = null,
    @SerializedName(value = "Price") var price: Double = 0.0,
    @SerializedName(value = "Type") var type: String? = "boolean",
    @SerializedName(value = "List") var list: List<KeyValue>? = null,
    @SerializedName(value = "Rem") var description: String? = null,
    @SerializedName(value = "PriceTextSelected") var priceTextSelected: String? = null,
    @SerializedName(value = "SelectedKey") var selectedKey: String? = null,
    @SerializedName(value = "UseNoRepeat") var notReused: Int = 0,
    @SerializedName(value = "SuggestBeforeCreate") var suggestBeforeCreate: Boolean = false,
    @SerializedName(value = "Visible") var visible: Boolean = true,
    @SerializedName(value = "Value") @get:JvmName("value") @set:JvmName("value") var value: String? = null,
    @SerializedName(value = "Hint") var hint: String? = null,
    @SerializedName(value = "Required") var required: String? = null,
    @SerializedName(value = "Min") var min: String? = null,
    @SerializedName(value = "Max") var max: String? = null,
    @SerializedName(value = "MinMaxValidation") var minMaxValidation: String? = null,
    @SerializedName(value = "ShowingPlace") var showingPlace: String? = "additional_screen",
    @SerializedName(value = "VisibleParams") var visibleParams: OptionVisibleParams? = null,
    @SerializedName(value = "ShowCurrency") var showCurrency: Boolean = false
) : Parcelable, Cloneable {

    // Picks the min/max error text. A non-blank minMaxValidation from the data wins outright;
    // otherwise a string resource is chosen by which of min and max are non-blank.
    fun buildValidationMessage(context: Context): String {
        if (!minMaxValidation.isNullOrBlank()) {
            return minMaxValidation!!
        }

        // Example: min "1" with max "10" gives the combined message; min "1" alone gives the min
        // message; when min is blank, the max message is used and filled with max as it stands.
        return if (!min.isNullOrBlank() && !max.isNullOrBlank()) {
            context.getString(
                R.string.options_min_max_value_error,
                min,
                max
            )
        } else if (!min.isNullOrBlank()) {
            context.getString(
                R.string.options_min_value_error,
                min
            )
        } else {
            context.getString(
                R.string.options_max_value_error,
                max
            )
        }
    }

    // True only for a "boolean" option that has a non-blank value and a non-blank description, so
    // an unset boolean shows no remark.
    fun hasBooleanRemark(): Boolean {
        return type == "boolean" && hasValue() && !description.isNullOrBlank()
    }

    fun hasMinMax(): Boolean {
        return !min.isNullOrBlank() || !max.isNullOrBlank()
    }

    // Any non-blank required string marks the option as required. An option whose visible is false
    // never counts as unfilled, even when it is required and empty.
    fun isRequiredUnfilled(): Boolean {
        return !required.isNullOrBlank() && !hasValue() && visible
    }

    fun hasValue(): Boolean {
        return !value.isNullOrBlank()
    }

    fun isValueValid(): Boolean {
        return OptionValidator.isValueValid(this, value)
    }

    // @JvmName renames the property accessors to value() on the JVM, which keeps them from
    // clashing with these explicit getValue and setValue methods of the same signature.
    fun getValue(): String? {
        return value
    }

    fun setValue(value: String?) {
        this.value = value
    }

    // Returns true only when the stored value actually changes, treating null and blank as the
    // same empty state. Example: null to "" returns false and keeps null, "a" to "a" returns
    // false, "a" to null clears the value and returns true, and "" to "a" returns true.
    fun updateValue(newValue: String?): Boolean {
        if (newValue.isNullOrBlank() && value.isNullOrBlank())
            return false

        if (!newValue.isNullOrBlank() && newValue == value)
            return false

        value = newValue
        return true
    }

    // Copies every field into a fresh Option, but list and visibleParams are assigned by
    // reference, so the copy shares those objects with the original.
    public override fun clone(): Option {
        val clone = Option()

        clone.id = this.id

        clone.key = this.key

        clone.name = this.name

        clone.price = this.price

        clone.type = this.type

        clone.list = this.list

        clone.value = this.value

        clone.description = this.description

        clone.priceTextSelected = this.priceTextSelected

        clone.selectedKey = this.selectedKey

        clone.notReused = this.notReused

        clone.suggestBeforeCreate = this.suggestBeforeCreate

        clone.visible = this.visible

        clone.hint = this.hint

        clone.required = this.required

        clone.min = this.min

        clone.max = this.max

        clone.minMaxValidation = this.minMaxValidation

        clone.showingPlace = this.showingPlace

        clone.visibleParams = this.visibleParams

        clone.showCurrency = this.showCurrency

        return clone
    }

    // Falls back to visibleType when the order does not meet one of the configured conditions
    fun resolveVisibility(orderObject: OrderTrackingInfo?): VisibilityMode {
        // Conditions are checked only when both an order and visibleParams.params exist; otherwise
        // the result comes straight from defaultVisibleType.
        if (orderObject != null && visibleParams?.params != null) {
            // A condition that is null is skipped, and the first condition the order fails returns
            // early. Example: firstAddressTypes [1, 2] with an order whose firstAddressType is 3
            // yields visibleType, or HIDDEN if visibleType is null.
            if (visibleParams?.params?.firstAddressTypes != null
                && !visibleParams?.params?.firstAddressTypes!!.contains(orderObject.firstAddressType)) {
                return visibleParams?.visibleType ?: VisibilityMode.HIDDEN
            }

            // preliminary is matched against the order's isActive, and cashPaymentType below is
            // matched against isEnabled; both need exact Boolean equality.
            if (visibleParams?.params?.preliminary != null
                && visibleParams?.params?.preliminary != orderObject.isActive) {
                return visibleParams?.visibleType ?: VisibilityMode.HIDDEN
            }

            if (visibleParams?.params?.cashPaymentType != null
                && visibleParams?.params?.cashPaymentType != orderObject.isEnabled) {
                return visibleParams?.visibleType ?: VisibilityMode.HIDDEN
            }
        }

        // Reached when there is no order or no params, or when the order passes every condition
        // that is set. With no visibleParams at all, the option is VISIBLE.
        return visibleParams?.defaultVisibleType ?: VisibilityMode.VISIBLE
    }

    override fun describeContents(): Int {
        return 0
    }

    // Replaces every "@price" token in priceTextSelected with the formatted price. A null template
    // gives an empty string rather than null.
    fun formattedPriceText(): String {
        return priceTextSelected?.replace("@price", price.formatDecimal()) ?: ""
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass instead of using an is check means an instance of a subclass never
        // equals a plain Option.
        if (other == null || javaClass != other.javaClass) return false

        val option = other as Option

        if (id != option.id) return false
        if (key != option.key) return false
        if (name != option.name) return false
        if (price != option.price) return false
        if (type != option.type) return false
        if (!UiUtils.isSameList(list, option.list)) return false
        if (description != option.description) return false
        if (priceTextSelected != option.priceTextSelected) return false
        if (selectedKey != option.selectedKey) return false
        if (notReused != option.notReused) return false
        if (suggestBeforeCreate != option.suggestBeforeCreate) return false
        if (visible != option.visible) return false
        if (value != option.value) return false
        if (hint != option.hint) return false
        if (required != option.required) return false
        if (min != option.min) return false
        if (max != option.max) return false
        if (minMaxValidation != option.minMaxValidation) return false
        if (showingPlace != option.showingPlace) return false
        if (visibleParams != option.visibleParams) return false
        return showCurrency == option.showCurrency
    }

    // Combines the same fields as equals in the same order, multiplying the running result by 31
    // at each step; null fields add 0.
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + (key?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + price.hashCode()
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (list?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (priceTextSelected?.hashCode() ?: 0)
        result = 31 * result + (selectedKey?.hashCode() ?: 0)
        result = 31 * result + notReused
        result = 31 * result + suggestBeforeCreate.hashCode()
        result = 31 * result + visible.hashCode()
        result = 31 * result + (value?.hashCode() ?: 0)
        result = 31 * result + (hint?.hashCode() ?: 0)
        result = 31 * result + (required?.hashCode() ?: 0)
        result = 31 * result + (min?.hashCode() ?: 0)
        result = 31 * result + (max?.hashCode() ?: 0)
        result = 31 * result + (minMaxValidation?.hashCode() ?: 0)
        result = 31 * result + (showingPlace?.hashCode() ?: 0)
        result = 31 * result + (visibleParams?.hashCode() ?: 0)
        result = 31 * result + showCurrency.hashCode()
        return result
    }

    // The field order here is the wire format and must match createFromParcel step by step, so a
    // new field has to be added at the same position in both.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(this.id)
        parcel.writeString(this.key)
        parcel.writeString(this.name)
        parcel.writeDouble(this.price)
        parcel.writeString(this.type)
        // The list is written as a presence int (0 for null, 1 otherwise), then its size, then
        // each KeyValue, so a null list and an empty list stay distinct.
        if (list == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            val lst = list!!
            parcel.writeInt(lst.size)
            for (item in lst) {
                parcel.writeParcelable(item, flags)
            }
        }
        parcel.writeString(this.description)
        parcel.writeString(this.priceTextSelected)
        parcel.writeString(this.selectedKey)
        parcel.writeInt(this.notReused)
        // Booleans are stored as ints, 1 for true and 0 for false, and any non-zero int is read
        // back as true.
        parcel.writeInt(if (this.suggestBeforeCreate) 1 else 0)
        parcel.writeInt(if (this.visible) 1 else 0)
        parcel.writeString(this.value)
        parcel.writeString(this.hint)
        parcel.writeString(this.required)
        parcel.writeString(this.min)
        parcel.writeString(this.max)
        parcel.writeString(this.minMaxValidation)
        parcel.writeString(this.showingPlace)
        // visibleParams uses the same presence int, followed by the fields its own writeToParcel
        // writes.
        if (visibleParams == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            visibleParams!!.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (showCurrency) 1 else 0)
    }

    class OptionCreator : Parcelable.Creator<Option> {
        override fun createFromParcel(parcel: Parcel): Option {
            // Starts from the all-default Option, so anything not read keeps its default; list and
            // visibleParams do this when their presence int is 0.
            val r = Option()

            r.id = parcel.readInt()

            r.key = parcel.readString()

            r.name = parcel.readString()

            r.price = parcel.readDouble()

            r.type = parcel.readString()

            val _list = parcel.readInt()
            if (_list != 0) {
                // Reads exactly size items, using Option's class loader to resolve KeyValue.
                // readParcelable may return null, hence the KeyValue? element type and the
                // unchecked cast.
                val size = parcel.readInt()
                val items = ArrayList<KeyValue?>(size)
                for (i in 0 until size) {
                    items.add(parcel.readParcelable<KeyValue>(Option::class.java.classLoader))
                }
                @Suppress("UNCHECKED_CAST")
                r.list = items as List<KeyValue>
            }

            r.description = parcel.readString()

            r.priceTextSelected = parcel.readString()

            r.selectedKey = parcel.readString()

            r.notReused = parcel.readInt()

            r.suggestBeforeCreate = parcel.readInt() != 0

            r.visible = parcel.readInt() != 0

            r.value = parcel.readString()

            r.hint = parcel.readString()

            r.required = parcel.readString()

            r.min = parcel.readString()

            r.max = parcel.readString()

            r.minMaxValidation = parcel.readString()

            r.showingPlace = parcel.readString()

            val existVisibleParams: Boolean = parcel.readInt() != 0
            if (existVisibleParams) {
                // The creator consumes the fields that visibleParams.writeToParcel wrote, which
                // leaves the parcel positioned at the showCurrency int.
                r.visibleParams = OptionVisibleParams.CREATOR.createFromParcel(parcel)
            }

            r.showCurrency = parcel.readInt() != 0

            return r
        }

        override fun newArray(size: Int): Array<Option?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Option> = OptionCreator()
    }

}
