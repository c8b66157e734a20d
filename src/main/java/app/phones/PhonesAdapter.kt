/*
 * A RecyclerView adapter that lists emergency phones and, when canAdd is true, adds one trailing
 * row for adding a phone. getItemCount and getItemViewType both use the phone count and canAdd, so
 * the add row is always the last position. Row clicks, delete icons and the add row only forward
 * to PhoneActionsListener. The adapter never changes its list; callers pass new data through
 * setPhones.
 */
package app.phones

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.EmergencyPhone
import com.priravik.base.R
import com.priravik.priravik.feature.phones.PhoneFormatter

internal class PhonesAdapter(
    phones: List<EmergencyPhone>?,
    canAdd: Boolean,
    _phoneFormatter: PhoneFormatter,
    private val callback: PhoneActionsListener
) : RecyclerView.Adapter<PhonesAdapter.BaseViewHolder>() {

    /**
     * Collection of all data to show
     */
    private var phones: List<EmergencyPhone> = phones?: mutableListOf()

    /**
     * Changed only through setPhones, together with the list, so the count and view types stay
     * consistent.
     */
    private var canAdd: Boolean = canAdd

    /**
     * Formats each phone for the subtitle line.
     */
    private val phoneFormatter: PhoneFormatter = _phoneFormatter

    /**
     * Simple [RecyclerView.ViewHolder] with no presented logic
     *
     * @param itemView The data set item view
     */
    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Item view for emergency phone
     *
     * @param itemView The data set item view
     */
    inner class EmergencyPhoneViewHolder(itemView: View) : BaseViewHolder(itemView) {

        /**
         * Name view
         */
        private val titleView: TextView = itemView.findViewById(R.id.phone_title)

        /**
         * Phone view
         */
        private val subtitleView: TextView = itemView.findViewById(R.id.phone_subtitle)

        /**
         * deleteButton
         */
        private val deleteButton = itemView.findViewById<ImageView>(R.id.phone_delete)

        /**
         * Name view
         */
        fun getTitleView(): TextView = titleView

        /**
         * Phone view
         */
        fun getSubtitleView(): TextView = subtitleView

        /**
         * deleteButton
         */
        fun getDeleteButton() = deleteButton
    }

    /**
     * Add phone item view
     *
     * @param itemView The data set item view
     */
    inner class AddPhoneViewHolder(itemView: View) : BaseViewHolder(itemView)

    /**
     * Only phone rows are bound, since the add row gets its listener once in onCreateViewHolder.
     * Listeners are set again on every bind, so a recycled holder acts on its current item.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_PHONE -> (holder as EmergencyPhoneViewHolder).let { h ->
                val item = phones[position]
                h.itemView.setOnClickListener { onEditClicked(item, it) }
                // A null phone is formatted as an empty string.
                h.getSubtitleView().text = phoneFormatter.formatPhone(item.phone.orEmpty())
                h.getTitleView().text = item.name
                h.getDeleteButton().setOnClickListener { onDeleteClicked(item, it) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Any view type other than TYPE_ADD_BUTTON gets a phone row.
        return if (viewType == TYPE_ADD_BUTTON) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_add_phone, parent, false)
            view.setOnClickListener { onAddClicked(it) }
            AddPhoneViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_emergency_phone, parent, false)
            EmergencyPhoneViewHolder(view)
        }
    }

    /**
     * For example, 3 phones with canAdd true give 4 items: positions 0 to 2 are phones and
     * position 3 is the add row.
     */
    override fun getItemCount(): Int = phones.size + if (canAdd) 1 else 0

    override fun getItemViewType(position: Int): Int {
        // When canAdd is false no position equals phones.size, so every row is a phone.
        return if (position == phones.size && canAdd) TYPE_ADD_BUTTON else TYPE_PHONE
    }

    private fun onEditClicked(item: EmergencyPhone, view: View) {
        callback.onEditPhone(item)
    }

    private fun onDeleteClicked(item: EmergencyPhone, view: View) {
        callback.onDeletePhone(item)
    }

    private fun onAddClicked(view: View) {
        callback.onAddPhone()
    }

    /**
     * Set or update phones to show
     *
     * @param phones Collection of phones
     * @param canAdd true, if able to add
     */
    fun setPhones(phones: List<EmergencyPhone>?, canAdd: Boolean) {
        // Null becomes an empty list, so with canAdd true only the add row shows.
        // notifyDataSetChanged rebinds every row.
        this.phones = phones ?: mutableListOf()
        this.canAdd = canAdd
        notifyDataSetChanged()
    }

    interface PhoneActionsListener {
        fun onEditPhone(emergencyPhone: EmergencyPhone)
        fun onDeletePhone(emergencyPhone: EmergencyPhone)
        fun onAddPhone()
    }

    companion object {
        /**
         * Phone list item type
         */
        private const val TYPE_PHONE = 0

        /**
         * Add button list item type
         */
        private const val TYPE_ADD_BUTTON = 1
    }
}
