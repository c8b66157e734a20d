/*
 * Lists bank cards, each with a checkbox and a delete icon, followed by an optional add-card row.
 * The list holds nullable entries, and a null stands for the add-card row, which decides both the
 * view type and the click handling. A check change swaps the row's checkbox for a progress spinner
 * and reports the card's bindingId. Binding a card row restores the checkbox, so the spinner stays
 * until the row is bound again, for example after setCards. While setLocked(true) is in effect,
 * row taps, check-change reports and delete clicks are ignored.
 */
package app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.payment.BankCard
import app.di.SessionInfoFactory
import extensions.hide
import extensions.show
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import com.priravik.base.R
import com.priravik.priravik.ui.widgets.CustomProgressBar

class BankCardAdapter(
    private val context: Context,
    cards: List<BankCard>?,
    private var availableAddCard: Boolean,
    private val listener: BankCardListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Cards in display order, with a trailing null when adding is allowed; it is filled in the
     * init block at the end of the class.
     */
    private val cards: MutableList<BankCard?>
    private val strings: GetStringFromRemoteConfigUseCase = SessionInfoFactory.get(context).getStringFromRemoteConfig()
    /**
     * Set through setLocked; while true, row taps, check-change reports and delete clicks do
     * nothing.
     */
    private var locked = false

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val card = cards.getOrNull(position)
        if (card != null) {
            val cardHolder = holder as BankCardViewHolder
            // Resets a recycled holder that may still show the spinner from an earlier check
            // change.
            cardHolder.checkBox.show()
            cardHolder.progressBar.hide()

            cardHolder.itemView.setOnClickListener {
                // toggle fires the checked-change listener below, so a row tap follows the same
                // path as tapping the checkbox.
                if (!locked) cardHolder.checkBox.toggle()
            }

            // The listener is removed before restoring isChecked, so setting the stored state on a
            // recycled holder does not report a change.
            cardHolder.checkBox.setOnCheckedChangeListener(null)
            cardHolder.checkBox.isChecked = card.isChecked
            cardHolder.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                if (!locked) {
                    cardHolder.checkBox.hide()
                    cardHolder.progressBar.show()
                    // A card without a bindingId is reported with 0.
                    listener.onCardCheckChanged(card.bindingId ?: 0L, isChecked)
                }
            }
            cardHolder.titleView.text = card.title
            cardHolder.subtitleView.text = card.subtitle
            // Shown unless canDelete is exactly false, so a missing value shows the icon.
            cardHolder.deleteIcon.visibility = if (card.canDelete != false) View.VISIBLE else View.GONE
            cardHolder.deleteIcon.setOnClickListener {
                if (!locked) listener.onCardClick(card)
            }
        } else if (holder is AddCardViewHolder) {
            // The text comes from remote config under addBankCardSubtitle, and the subtitle is
            // hidden when that text is blank.
            holder.subtitleView.text = strings.invoke("addBankCardSubtitle")
            holder.subtitleView.visibility = if (holder.subtitleView.text != null && holder.subtitleView.text.isNotBlank()) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // Any other view type builds the add-card row.
        if (viewType == VIEW_TYPE_CARD) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bank_card, parent, false)
            holder = BankCardViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_add_bank_card, parent, false)
            holder = AddCardViewHolder(view)
            view.setOnClickListener {
                // The position is checked at click time: a new card is requested only from the
                // last entry, and only if that entry is the null placeholder.
                val itemAddCard = holder.absoluteAdapterPosition
                if (cards.size - 1 == itemAddCard) {
                    if (cards.getOrNull(itemAddCard) == null) {
                        listener.onAddCardRequested()
                    }
                }
            }
        }
        return holder
    }

    fun setLocked(value: Boolean) {
        locked = value
    }

    fun setCards(values: MutableList<BankCard?>?) {
        // A null list becomes empty. The placeholder is appended to the given list itself before
        // its entries are copied in.
        val list = values ?: arrayListOf()
        // A trailing null entry stands for the "add card" item
        if (availableAddCard) {
            list.add(null)
        }

        this.cards.clear()
        this.cards.addAll(list)
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int = cards.size

    /**
     * Null entries and out-of-range positions both map to the add-card type.
     */
    override fun getItemViewType(position: Int): Int = run {
        if (cards.getOrNull(position) == null) {
            VIEW_TYPE_ADD_CARD
        } else {
            VIEW_TYPE_CARD
        }
    }

    inner class BankCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val progressBar: CustomProgressBar = itemView.findViewById(R.id.loader)
        val checkBox: CheckBox = itemView.findViewById(R.id.card_check)
        val titleView: TextView = itemView.findViewById(R.id.card_title)
        val subtitleView: TextView = itemView.findViewById(R.id.card_subtitle)
        val deleteIcon: ImageView = itemView.findViewById(R.id.card_delete)
    }

    inner class AddCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.add_card_title)
        val subtitleView: TextView = itemView.findViewById(R.id.add_card_subtitle)
    }

    interface BankCardListener {
        fun onCardCheckChanged(bindingId: Long, check: Boolean)
        fun onCardClick(bankCard: BankCard)
        fun onAddCardRequested()
    }

    companion object {
        const val VIEW_TYPE_CARD = 0
        const val VIEW_TYPE_ADD_CARD = 1
    }

    /**
     * Runs after the property initializers above, so cards is assigned here. The initial list gets
     * the same trailing placeholder that setCards adds.
     */
    init {
        this.cards = arrayListOf()
        cards?.let { this.cards.addAll(it) }
        if (availableAddCard) this.cards.add(null)
    }
}
