/*
 * Shows templates in a RecyclerView, grouped by type, where a null entry in the backing list
 * stands for each group's header row. Incoming lists are sorted by type and given headers by
 * insertHeaders, then swapped in through DiffUtil. An ItemTouchHelper lets non-history rows be
 * long-press dragged within their own group. Each onMove shifts the row in the list at once,
 * dragFrom and dropTo remember the start and the latest target, and when the drag goes idle the
 * two ids go out through Callbacks, while commitPendingMove can put the row back. Tapping a row's
 * icon twice pins a home-screen shortcut for it.
 */
package app.ui.adapters

import androidx.core.view.ViewCompat
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Icon
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.ext.conceal
import extensions.hide
import extensions.show
import app.model.Template
import app.notification.UiUtils
import app.ui.diff.TemplateDiffCallback
import listeners.DebouncedClickListener
import app.utils.ColorUtils
import ui.ToastHelper
import com.priravik.base.R
import app.interactor.SessionRepository
import app.di.SessionInfoFactory
import java.util.Locale

/**
 * The incoming list is copied in init, so later changes to the caller's list do not reach the
 * adapter.
 */
internal class FavoritesAdapter(
    private val context: Context,
    templates: List<Template?>,
    callbacks: Callbacks
) : RecyclerView.Adapter<FavoritesAdapter.BaseViewHolder>() {

    /**
     * Hooks the adapter calls out to. Edit and item clicks are sent only for templates with a
     * non-null id.
     */
    interface Callbacks {
        fun onEditClick(templateId: Long, templateType: Int)
        fun onItemClick(templateId: Long, templateType: Int)
        fun onShortcutPinned()
        fun onDragStarted()
        fun onDragFinished()
        fun onClearClick()
        /**
         * Receives the dragged template's id and the id of the last template it passed over, not
         * positions.
         */
        fun onTemplateMoved(templateId: Long, targetTemplateId: Long)
    }

    /**
     * Built on the first getSessionInfo call, which happens when the first template row is bound.
     */
    private val sessionLazy = lazy { SessionInfoFactory.get(context).sessionRepository() }

    // Inside this initializer "callbacks" is the non-null constructor parameter
    private val touchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {

        // Swiping is turned off both here and by zero swipe flags, so this body stays empty.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

        override fun isLongPressDragEnabled(): Boolean = true
        override fun isItemViewSwipeEnabled(): Boolean = false

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Returning 0 tells ItemTouchHelper the row cannot be dragged at all.
            val dragFlags = if (isDraggable(viewHolder, viewHolder.bindingAdapterPosition)) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
            return makeMovementFlags(dragFlags, 0)
        }

        // ItemTouchHelper calls this each time the dragged row passes another row, so one drag can
        // move the item several times. Returning true reports the move as applied.
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            moveItem(viewHolder = viewHolder, target = target)
            return true
        }

        // Keeps the drop inside the dragged row's own group. Header rows are null and other types
        // fail the check, so a row never crosses into another section.
        override fun canDropOver(recyclerView: RecyclerView, draggingViewHolder: RecyclerView.ViewHolder, dropViewHolder: RecyclerView.ViewHolder): Boolean {
            return isSameTypeMove(
                draggingPosition = draggingViewHolder.bindingAdapterPosition,
                dropPosition = dropViewHolder.bindingAdapterPosition
            )
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            when (actionState) {
                ItemTouchHelper.ACTION_STATE_DRAG -> {
                    // Names the adapter's property explicitly, since plain "templates" here would
                    // be the constructor parameter, not the current list with headers.
                    val item = this@FavoritesAdapter.templates.getOrNull(viewHolder?.bindingAdapterPosition ?: RecyclerView.NO_POSITION)
                    // Records the start position and id once per drag; unlike dropTo, onMove does
                    // not update it. A null viewHolder gives -1 to null.
                    dragFrom = (viewHolder?.bindingAdapterPosition ?: -1) to item?.id
                    callbacks.onDragStarted()
                }
                // dragFrom and dropTo are left as they are, so commitPendingMove can still reverse
                // the move. Example: row id 7 last passed over row id 9 gives onTemplateMoved(7,
                // 9).
                ItemTouchHelper.ACTION_STATE_IDLE -> {
                    callbacks.onDragFinished()
                    val fromId = dragFrom.second
                    val toId = dropTo.second
                    if (fromId != null && toId != null && fromId != toId) {
                        callbacks.onTemplateMoved(fromId, toId)
                    }
                }
            }
        }

        // Moves the row itself instead of using the default drawing. While the finger is down, the
        // row gets the active background and a high elevation so it draws above its neighbours.
        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            viewHolder.itemView.translationX = dX
            viewHolder.itemView.translationY = dY
            if (isCurrentlyActive) {
                setItemActive(viewHolder, isActive = true)
                ViewCompat.setTranslationZ(viewHolder.itemView, 9999f)
            }
        }

        // Undoes everything onChildDraw set, so a recycled view keeps no offset, elevation or
        // highlight.
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            viewHolder.itemView.translationX = 0f
            viewHolder.itemView.translationY = 0f
            ViewCompat.setTranslationZ(viewHolder.itemView, 0f)
            setItemActive(viewHolder, isActive = false)
        }
    })

    /**
     * Stored nullable, so every call from the rest of the adapter goes through a null check.
     */
    private val callbacks: Callbacks? = callbacks

    private var templates: MutableList<Template?> = mutableListOf()
    /**
     * Adapter position armed by a first icon tap; -1 means no shortcut request is waiting.
     */
    private var pendingShortcutPosition = -1
    /**
     * Pairs of adapter position and template id; -1 to null means unset. Only updateTemplates and
     * a commitPendingMove that moves a row clear them.
     */
    private var dragFrom: Pair<Int, Long?> = -1 to null
    private var dropTo: Pair<Int, Long?> = -1 to null
    /**
     * Kept so updateTemplates can reattach the touch helper to the same view.
     */
    private var recyclerView: RecyclerView? = null
    private var dragEnabled = true
    /**
     * Returned by getPlaceId and carried over by setItems. Binding uses the account location's
     * place id instead.
     */
    private var placeId = -1

    init {
        // insertHeaders then sorts this copy and adds the header entries in place.
        this.templates = templates.toMutableList()
        placeId = -1
        insertHeaders(this.templates)
    }

    override fun getItemCount(): Int = templates.size

    /**
     * A null entry is a header. Pinned templates use ITEM_FAVORITES, address and history templates
     * share ITEM_HISTORY_TRIP, and any other template type gives 1.
     */
    override fun getItemViewType(position: Int): Int {
        val item = templates[position]
        return if (item == null) {
            TEMPLATE_HEADER
        } else {
            when (templates[position]?.type) {
                TEMPLATE_TYPE_PINNED -> ITEM_FAVORITES
                TEMPLATE_TYPE_ADDRESS -> ITEM_HISTORY_TRIP
                TEMPLATE_TYPE_HISTORY -> ITEM_HISTORY_TRIP
                else -> 1
            }
        }
    }

    /**
     * The header's clear button is wired once per created view; bindHeaderItem only shows or hides
     * it. Template rows get their listeners in bindTemplateItem.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): BaseViewHolder {
        var viewHolder: BaseViewHolder? = null
        when (viewType) {
            TEMPLATE_HEADER -> {
                val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.item_favorites_header, viewGroup, false)
                viewHolder = HeaderViewHolder(view)
                viewHolder.getClearButton()?.setOnClickListener {
                    callbacks?.onClearClick()
                }
            }
            ITEM_FAVORITES -> {
                val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.item_favorite, viewGroup, false)
                viewHolder = FavoriteViewHolder(view)
            }
            ITEM_HISTORY_TRIP, 5 -> {
                val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.item_favorite, viewGroup, false)
                viewHolder = TemplateViewHolder(view)
            }
        }
        return viewHolder!!
    }

    /**
     * Dispatches on the same type that created the holder, so the casts in the bind methods match.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TEMPLATE_HEADER -> bindHeaderItem(holder, position)
            ITEM_FAVORITES, ITEM_HISTORY_TRIP, 5 -> bindTemplateItem(holder, position)
        }
    }

    /**
     * The touch helper follows the adapter: attached here, detached in onDetachedFromRecyclerView.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        touchHelper.attachToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    fun setDragEnabled(enabled: Boolean) {
        dragEnabled = enabled
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        touchHelper.attachToRecyclerView(null)
        this.recyclerView = null
    }

    /**
     * A header has no data of its own; its title comes from the template right after it. Example:
     * in [null, pinned, null, history], position 2 reads the history template at 3 and shows the
     * history title, the clear button and the divider, while position 0 hides the divider. A
     * header at the very end is left unbound.
     */
    private fun bindHeaderItem(holder: BaseViewHolder, position: Int) {
        val headerViewHolder = holder as HeaderViewHolder

        val headerPosition = position + 1
        if (headerPosition < templates.size) {
            val header = templates[headerPosition]

            if (position == 0) {
                headerViewHolder.getDividerView()?.hide()
            } else {
                headerViewHolder.getDividerView()?.show()
            }

            if (header != null) {
                when (header.type) {
                    TEMPLATE_TYPE_HISTORY -> {
                        val textView = headerViewHolder.getHeaderTitle()
                        textView?.setText(R.string.addresses_from_history)
                        headerViewHolder.getClearButton()?.show()
                    }

                    TEMPLATE_TYPE_ADDRESS -> {
                        val textView = headerViewHolder.getHeaderTitle()
                        textView?.setText(R.string.Addresses)
                        headerViewHolder.getClearButton()?.hide()
                    }

                    TEMPLATE_TYPE_PINNED -> {
                        val textView = headerViewHolder.getHeaderTitle()
                        textView?.setText(R.string.nav_title_trips)
                        headerViewHolder.getClearButton()?.hide()
                    }
                }
            }
        }
    }

    /**
     * A history row shows the formatted route as its title and hides the subtitle, falling back to
     * the name when the route is empty. Other rows show the name and put the route, if any, in the
     * subtitle.
     */
    private fun bindTemplateItem(holder: BaseViewHolder, position: Int) {
        val viewHolder = holder as ItemViewHolder
        if (templates.size > position) {
            val template = templates[position]
            if (template != null) {
                // The route is formatted against the account location's place id, which may be
                // null.
                val formattedRoute = UiUtils.formatRouteForPlace(
                    getSessionInfo().getAccount().location?.placeId,
                    template.route
                )

                if (template.type == TEMPLATE_TYPE_HISTORY) {
                    if (formattedRoute.isNotEmpty()) {
                        viewHolder.getTitleView().text = formattedRoute
                        viewHolder.getSubtitleView().hide()
                    } else {
                        viewHolder.getTitleView().text = template.name
                    }
                } else {
                    viewHolder.getTitleView().text = template.name

                    if (formattedRoute.isNotEmpty()) {
                        viewHolder.getSubtitleView().show()
                        viewHolder.getSubtitleView().text = formattedRoute
                    } else {
                        viewHolder.getSubtitleView().hide()
                    }
                }

                val markerColor = template.markerColor
                // A null or empty marker color hides the letter badge. Otherwise the badge
                // background takes the color and shows the title's first letter in upper case.
                if (markerColor.isNullOrEmpty()) {
                    viewHolder.getIconView().conceal()
                } else {
                    viewHolder.getIconView().show()
                    (viewHolder.getIconView().background.current as GradientDrawable)
                        .setColor(Color.parseColor(template.markerColor))

                    // Read after the title was set, so for a history row the badge letter can be
                    // the route's first character.
                    val title = viewHolder.getTitleView().text
                    if (!title.isNullOrEmpty()) {
                        viewHolder.getIconView().text = viewHolder.getTitleView().text[0].toString().uppercase(Locale.getDefault())
                        viewHolder.getIconView().setTextColor(Color.parseColor(ColorUtils.normalizeColor(template.markerColor ?: "")))
                    }
                }
                viewHolder.getEditButton().contentDescription = context.getString(R.string.EditFavorite)
                // Clicks closer together than 1000 ms count once.
                viewHolder.getEditButton().setOnClickListener(object : DebouncedClickListener(1000) {
                    override fun onDebouncedClick(v: View?) {
                        template.id?.let { callbacks?.onEditClick(it, template.type) }
                    }
                })
                viewHolder.itemView.setOnClickListener(object : DebouncedClickListener(1000) {
                    override fun onDebouncedClick(v: View?) {
                        template.id?.let { callbacks?.onItemClick(it, template.type) }
                    }
                })
                viewHolder.getIconView().contentDescription = context.getString(R.string.shortcut_creation)
                // The first click asks for confirmation, a second click on the same item pins the shortcut
                viewHolder.getIconView().setOnClickListener {
                    // position is the one captured when this row was bound. A tap on an unarmed
                    // row arms it and shows a confirmation toast, a second tap on the same row
                    // pins, and a tap on another row moves the arming there.
                    if (position == pendingShortcutPosition) {
                        pendingShortcutPosition = -1
                        // The shortcut opens the app's own launch activity with flags that clear
                        // its existing task and carries the template id as the "template_id"
                        // extra. Without a launch intent nothing is pinned, but the arming is
                        // still cleared.
                        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                        if (launchIntent != null) {
                            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            launchIntent.putExtra("template_id", template.id)
                            // If the badge bitmap cannot be drawn, the app icon resource is used
                            // instead.
                            val iconBitmap = runCatching {
                                ColorUtils.createIconBitmap(
                                    context = context,
                                    colorString = template.markerColor ?: "",
                                    labelString = viewHolder.getTitleView().text[0].toString().uppercase(Locale.getDefault()),
                                    isRoundShape = true
                                )
                            }.getOrNull()
                            val manager = context.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
                            // The shortcut id is the template id as text, so the same template
                            // always gives the same shortcut id.
                            val pinShortcutInfo = ShortcutInfo.Builder(context, template.id.toString())
                            if (iconBitmap != null) {
                                pinShortcutInfo.setIcon(Icon.createWithBitmap(iconBitmap))
                            } else {
                                pinShortcutInfo.setIcon(Icon.createWithResource(context, R.drawable.icon))
                            }
                            pinShortcutInfo.setShortLabel(viewHolder.getTitleView().text)
                            pinShortcutInfo.setIntent(launchIntent)
                            manager.requestPinShortcut(pinShortcutInfo.build(), null)
                            // Called right after the request is made, without waiting for the
                            // launcher's answer, since no result sender is passed.
                            callbacks?.onShortcutPinned()
                            iconBitmap?.recycle()
                        }
                    } else {
                        pendingShortcutPosition = position
                        ToastHelper.show(context, R.string.shortcut_creation_confirm, false)
                    }
                }
            }
            // Resets the background of each bound row, because a recycled view may still carry the
            // drag highlight.
            setItemActive(holder, isActive = false)
        }
    }

    /**
     * The active state uses a fixed color resource. The inactive state resolves the theme's
     * BackgroundWindowColor attribute and uses its raw data as the color.
     */
    private fun setItemActive(viewHolder: RecyclerView.ViewHolder, isActive: Boolean) {
        if (isActive) {
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_item_normal_state))
        } else {
            val value = TypedValue()
            context.theme.resolveAttribute(R.attr.BackgroundWindowColor, value, true)
            @ColorInt val color = value.data
            viewHolder.itemView.setBackgroundColor(color)
        }
    }

    // Sorts the list and inserts a null header entry before each group of templates of the same type
    private fun insertHeaders(list: MutableList<Template?>) {
        // Example: types [2, 0, 0, 1] sort to [0, 0, 1, 2] and become [null, 0, 0, null, 1, null,
        // 2]. After each insert, index steps back so the loop next visits the new null, which sets
        // hasDivider.
        sortTemplates(list)
        var lastType = -1
        var hasDivider = false
        var index = 0
        while (index < list.size) {
            val template = list[index]
            if (template != null) {
                // A header goes in only where the type differs from the previous template's type.
                if (lastType != template.type) {
                    list.add(index, null)
                    lastType = template.type
                    index--
                } else if (!hasDivider) {
                    list.add(index, null)
                    index--
                }
            } else {
                hasDivider = true
            }
            index++
        }
    }

    /**
     * Kotlin's sortWith is stable, so templates of one type keep their incoming order.
     */
    private fun sortTemplates(list: MutableList<Template?>) {
        list.sortWith(TemplateComparator::invoke)
    }

    /**
     * Headers, history templates and every row while dragEnabled is false are refused.
     */
    private fun isDraggable(holder: RecyclerView.ViewHolder, position: Int): Boolean {
        return dragEnabled && templates.size > position && templates[position] != null && templates[position]?.type != TEMPLATE_TYPE_HISTORY
    }

    /**
     * Returns false for positions past the end, for NO_POSITION through getOrNull, and for
     * headers.
     */
    private fun isSameTypeMove(draggingPosition: Int, dropPosition: Int): Boolean {
        if (templates.size <= draggingPosition || templates.size <= dropPosition) {
            return false
        }
        val draggingItem = templates.getOrNull(draggingPosition)
        val dropItem = templates.getOrNull(dropPosition)
        return dropItem != null && draggingItem != null && dropItem.type == draggingItem.type
    }

    /**
     * dropTo is first set with a null id, so a call at the same position leaves nothing to report
     * at idle. Otherwise it records the target's position and id before the move.
     */
    private fun moveItem(viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) {
        val fromPos = viewHolder.bindingAdapterPosition
        val toPos = target.bindingAdapterPosition
        dropTo = toPos to null

        if (fromPos == toPos) {
            return
        }

        val fromTemplate = templates[fromPos]
        val toTemplate = templates[toPos]

        dropTo = toPos to toTemplate?.id

        if (fromTemplate != null && toTemplate != null) {
            // The backing list and the RecyclerView move together, so positions stay in step for
            // the next onMove.
            moveItemInList(fromPos, toPos)
            notifyItemMoved(fromPos, toPos)
        }
    }

    /**
     * Removes, then inserts: [a, b, c] moved from 0 to 2 gives [b, c, a], the same meaning
     * notifyItemMoved uses.
     */
    private fun moveItemInList(fromPos: Int, toPos: Int) {
        val movedItem = templates[fromPos]
        templates.removeAt(fromPos)
        templates.add(toPos, movedItem)
    }

    /**
     * insertHeaders changes the caller's list in place, and that list is then kept as the
     * adapter's list.
     */
    fun updateTemplates(newTemplates: MutableList<Template?>, placeId: Int) {
        this.placeId = placeId
        // Touch handling is off while the list is replaced. Drag and shortcut state are reset
        // because their positions refer to the old list.
        touchHelper.attachToRecyclerView(null)

        pendingShortcutPosition = -1
        dragFrom = -1 to null
        dropTo = -1 to null
        insertHeaders(newTemplates)

        // The diff compares old and new lists, header entries included, with move detection off.
        DiffUtil.calculateDiff(TemplateDiffCallback(templates, newTemplates), false).let { diff ->
            templates = newTemplates

            // templates already holds the new list when the updates go out, so counts and binds
            // read it.
            diff.dispatchUpdatesTo(this)
        }

        // Reattaches to the stored view, or to null while the adapter is detached.
        touchHelper.attachToRecyclerView(recyclerView)
    }

    /** The templates shown, without the group headers. */
    val items: List<Template>
        get() = templates.filterNotNull()

    /** The id of the template added last, -1 when none; a new id scrolls the list to the top. */
    var newTemplateId: Int = -1
        private set

    /**
     * Copies items into a nullable list so headers can be added, and keeps the current placeId.
     */
    fun setItems(items: MutableList<Template>, newTemplateId: Int) {
        this.newTemplateId = newTemplateId
        updateTemplates(items.toMutableList<Template?>(), placeId)
    }

    /** Undoes a drag the view model refused. */
    fun resetState() = commitPendingMove()

    /**
     * Moves the dragged row back: the entry now at dropTo's position goes to dragFrom's position,
     * and both pairs are cleared. Example: a row dragged from 1 to 3 is moved from 3 back to 1
     * with notifyItemMoved(3, 1). If either position is -1, or the two are equal, nothing changes
     * and the state is kept.
     */
    fun commitPendingMove() {
        val toPos = dropTo.first
        if (toPos != -1) {
            val fromPos = dragFrom.first
            if (fromPos != -1 && dragFrom.first != dropTo.first) {
                moveItemInList(fromPos = dropTo.first, toPos = dragFrom.first)
                notifyItemMoved(dropTo.first, dragFrom.first)
                dragFrom = -1 to null
                dropTo = -1 to null
            }
        }
    }

    fun getSessionInfo(): SessionRepository {
        return sessionLazy.value
    }

    fun getPlaceId(): Int {
        return placeId
    }

    /**
     * Includes the null header entries. The result is a separate list, so later changes to the
     * adapter's list do not show in it.
     */
    fun getTemplatesCopy(): List<Template?> {
        val copy = mutableListOf<Template?>()
        copy.addAll(templates)
        return copy.toList()
    }

    /**
     * Nulls sort last and templates ascend by type; equal types compare as 0.
     */
    private object TemplateComparator : Function2<Template?, Template?, Int> {
        override fun invoke(p1: Template?, p2: Template?): Int {
            return when {
                p1 == null && p2 == null -> 0
                p1 == null -> 1
                p2 == null -> -1
                p1.type < p2.type -> -1
                p1.type > p2.type -> 1
                else -> 0
            }
        }
    }

    /**
     * Looks up the row views once per holder and shows the edit button on every template row.
     */
    abstract inner class ItemViewHolder(itemView: View) : BaseViewHolder(itemView) {

        private val titleView: TextView = itemView.findViewById(R.id.title_item_autocomplete)
        private val subtitleView: TextView = itemView.findViewById(R.id.subtitle_item_autocomplete)
        private val iconView: TextView = itemView.findViewById(R.id.icon_item_autocomplete)
        private val editButton: ImageView = itemView.findViewById(R.id.edit_button)

        init {
            editButton.show()
        }

        fun getIconView(): TextView = iconView

        fun getSubtitleView(): TextView = subtitleView

        fun getTitleView(): TextView = titleView

        fun getEditButton(): ImageView = editButton
    }

    abstract inner class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Each view is optional: a missing id, or a view of another class, gives null, and the bind
     * code skips it.
     */
    inner class HeaderViewHolder(itemView: View) : BaseViewHolder(itemView) {
        private val headerTitle: TextView? = itemView.findViewById<View>(R.id.item_header_title) as? TextView
        private val clearButton: Button? = itemView.findViewById<View>(R.id.clear_button) as? Button
        private val dividerView: View? = itemView.findViewById(R.id.item_header_divider)

        fun getHeaderTitle(): TextView? = headerTitle

        fun getClearButton(): Button? = clearButton

        fun getDividerView(): View? = dividerView
    }

    /**
     * Uses the same layout and views as TemplateViewHolder; the two classes only mark different
     * view types.
     */
    inner class FavoriteViewHolder(itemView: View) : ItemViewHolder(itemView)

    inner class TemplateViewHolder(itemView: View) : ItemViewHolder(itemView)

    /**
     * View-type codes and Template.type codes are separate number spaces, so TEMPLATE_HEADER and
     * TEMPLATE_TYPE_HISTORY sharing the value 2 does not mix them.
     */
    companion object {
        const val TEMPLATE_HEADER: Int = 2
        const val ITEM_FAVORITES = 3
        const val ITEM_HISTORY_TRIP = 4

        private const val TEMPLATE_TYPE_PINNED = 0
        private const val TEMPLATE_TYPE_ADDRESS = 1
        private const val TEMPLATE_TYPE_HISTORY = 2
    }
}
