/*
 * Shows tariff categories as selectable rows, highlighting the one whose code matches the current
 * selection and badging it with how many of the given tariff ids it holds. Callers push data
 * through setCategories and selectCategory, and each of these, like setListEnabled, redraws every
 * row. Row taps are emitted into a shared flow that is collected once the adapter is attached.
 * That flow drops -1, applies ignoreNextItemTimeout with clickIntervalMillis and passes the
 * category at that position to the callback. A tap does not move the highlight itself; it only
 * moves when selectCategory is called.
 */
package com.priravik.priravik.feature.tariffs

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ext.ViewUtils
import app.ext.ignoreNextItemTimeout
import app.model.TariffCategory
import app.notification.DimensionUtils
import app.notification.UiUtils
import app.ui.adapters.CoroutineScopedAdapter
import com.priravik.base.R
import com.priravik.tools.ViewExtension
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class TariffCategoriesAdapter(
    val callback: CategorySelectListener,
    private val clickIntervalMillis: Long = 1000L
) : CoroutineScopedAdapter<TariffCategoriesAdapter.CategoryViewHolder>() {

    var selectedCategory: TariffCategory? = null
        private set

    /**
     * Gives 0 when nothing is selected, but -1 when the selected category is not in categories,
     * because indexOf's -1 is not null.
     */
    val selectedIndex: Int
        get() = selectedCategory?.let { categories.indexOf(it) } ?: 0

    val listener: CategorySelectListener
        get() = callback

    val selectedPosition: Int
        get() = selectedIndex

    /**
     * Same as selectCategory.
     */
    fun setSelected(category: TariffCategory?, tariffIds: List<Int>) = selectCategory(category, tariffIds)

    interface CategorySelectListener {
        fun onCategorySelected(category: TariffCategory?)
    }

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val iconContainer: FrameLayout = itemView.findViewById(R.id.fl_category_icon)
        val iconView: ImageView = itemView.findViewById(R.id.category_icon)
        val titleView: TextView = itemView.findViewById(R.id.category_title)
        val subtitleView: TextView = itemView.findViewById(R.id.category_subtitle)

    }

    private var enabled: Boolean = true
    /**
     * Ids counted against the selected category's tariffs to size its badge.
     */
    private var tariffIds: List<Int> = emptyList()

    fun setListEnabled(enabled: Boolean) {
        this.enabled = enabled
        notifyDataSetChanged()
    }

    /**
     * Rows are matched to the selection by code, so a different object with the same code is still
     * highlighted.
     */
    fun selectCategory(category: TariffCategory?, tariffIds: List<Int>) {
        this.selectedCategory = category
        this.tariffIds = tariffIds
        notifyDataSetChanged()
    }

    private var categories: List<TariffCategory> = emptyList()

    fun setCategories(categories: List<TariffCategory>, enabled: Boolean = true) {
        this.categories = categories
        this.enabled = enabled
        notifyDataSetChanged()
    }

    /**
     * Adapter positions of tapped rows.
     */
    private val categoryClicks = MutableSharedFlow<Int>()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Collection runs in the adapter's own coroutine scope and starts on each attach. An
        // exception from the callback is swallowed by catch, which also ends that collection.
        categoryClicks
            .filter { it != -1 }
            .ignoreNextItemTimeout(clickIntervalMillis)
            .onEach {
                // getOrNull yields null instead of throwing when the list shrank between the tap
                // and its delivery.
                callback.onCategorySelected(categories.getOrNull(it))
            }
            .catch { }
            .launchIn(this)
    }

    override fun getItemViewType(position: Int): Int = 0

    override fun getItemCount(): Int = categories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(
                R.layout.item_tariff_category,
                parent,
                false
            )

        val holder = CategoryViewHolder(view)
        // The listener is set once per holder, and the position is read at click time because
        // holders are rebound to other rows.
        holder.itemView.setOnClickListener { itemView ->
            onCategoryHolderClicked(holder, itemView)
        }
        return holder
    }

    private fun onCategoryHolderClicked(holder: CategoryViewHolder, view: View) {
        // NO_POSITION occurs when the row was removed or a layout update is pending.
        if (holder.adapterPosition != RecyclerView.NO_POSITION) {
            // emit suspends until subscribers take the value, since the flow has no buffer, so it
            // runs in a launched coroutine.
            launch { categoryClicks.emit(holder.adapterPosition) }
        }
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        // Disabled rows are dimmed to 40% and stop receiving clicks.
        if (enabled) {
            holder.itemView.alpha = 1.0f
            holder.itemView.isEnabled = true
        } else {
            holder.itemView.alpha = 0.4f
            holder.itemView.isEnabled = false
        }

        holder.iconView.setImageResource(TariffCategory.getCategoryIcon(holder.iconView.context, category.code))
        holder.titleView.text = category.name

        // The subtitle is cleared and hidden otherwise, because a recycled view may still show an
        // old one.
        if (!category.subtitle.isNullOrBlank()) {
            holder.subtitleView.text = category.subtitle
            ViewUtils.show(holder.subtitleView)
        } else {
            holder.subtitleView.text = ""
            ViewUtils.hide(holder.subtitleView)
        }

        // The selected category shows a badge with the number of chosen tariffs in it
        if (category.code == selectedCategory?.code) {
            ViewExtension.setBackground(
                holder.itemView,
                ContextCompat.getDrawable(holder.itemView.context, R.drawable.tariff_category_selected)
            )
            // For example, tariffs with classIds 3, 5 and 7 against tariffIds [5, 7, 9] give a
            // count of 2 and a badge "2". A single match shows no badge.
            val count = category.tariffs?.count { tariffIds.contains(it.classId) } ?: 0
            if (count > 1) {
                UiUtils.showBadge(
                    holder.itemView.context,
                    R.drawable.badge_active_bg,
                    holder.itemView as? ViewGroup,
                    count.toString()
                ) {
                    // The badge is a 16dp square pinned to the top-end corner of the row.
                    val size = DimensionUtils.dpToPx(holder.itemView.context, 16)
                    FrameLayout.LayoutParams(size, size).apply {
                        gravity = Gravity.TOP or Gravity.END
                    }
                }
            } else {
                UiUtils.hideBadge(holder.itemView as? ViewGroup)
            }
        } else {
            // Badges are removed from unselected rows, since a recycled view may still carry one.
            UiUtils.hideBadge(holder.itemView as? ViewGroup)
            ViewExtension.setBackground(
                holder.itemView,
                ContextCompat.getDrawable(holder.itemView.context, R.drawable.tariff_category_default)
            )
        }
    }

    /**
     * Matches codes ignoring case and only notifies the callback, leaving selectedCategory
     * unchanged. It returns false for a null or empty code or when no category matches.
     */
    fun selectByCode(code: String?): Boolean {
        if (code.isNullOrEmpty()) {
            return false
        }

        categories
            .firstOrNull { category ->
                category.code?.equals(code, ignoreCase = true) ?: false
            }?.let { category ->
                callback.onCategorySelected(category)
                return true
            } ?: run {
            return false
        }
    }

}
