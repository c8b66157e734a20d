/*
 * RecyclerView holder that draws one route point through a single RoutePointView. bind first
 * installs debounced click listeners that read the adapter position at click time. It then either
 * collapses the row or shows it, choosing bindAddressPoint for a point with no address and
 * bindFilledPoint otherwise. resolvePointTitle supplies the comment text for filled points. A
 * separate map keyed by payload string tracks animators, which the startAnimator, cancelAnimator,
 * endAnimators and clearAnimators methods manage.
 */
package app.ui.routepoint

import android.animation.Animator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ext.ViewUtils
import app.notification.DimensionUtils
import com.priravik.base.R
import com.priravik.priravik.ui.widgets.RoutePointView
import com.priravik.tools.StringExtension
import app.model.RoutePoint
import app.ui.routelist.RoutePointItem
import app.ui.routelist.RoutePointOptions
import app.ui.routelist.RoutePointsAdapter.RoutePointListener
import listeners.DebouncedClickListener

/**
 * RecyclerView holder that is used to show route points: departure, destination or meeting point
 */
class RoutePointViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    /**
     * The RoutePointView with id rpvPoint. Every bind call writes to it and never to the row's
     * other views.
     */
    private val routePointView: RoutePointView

    // Animators started for payloads
    private val animators: MutableMap<String, Animator?>

    /**
     * LinkedHashMap keeps insertion order, so endAnimators ends animators in the order their
     * payloads were first stored.
     */
    init {
        routePointView = itemView.findViewById(R.id.rpvPoint)
        animators = LinkedHashMap()
    }

    /**
     * Builds the comment line. When delivery info is present, position 0 joins the address comment
     * with the departure details and extra, and position 1 joins it with the destination ones.
     * Other positions, or no delivery info, use the address comment alone. Example: comment "Gate
     * 3" and departure details "Floor 2" give "Gate 3, Floor 2" for position 0, since
     * joinIgnoreIfEmpty skips empty parts.
     */
    private fun resolvePointTitle(
        context: Context,
        position: Int,
        options: RoutePointOptions,
        routePoint: RoutePoint
    ): String {
        var title: String? = when (val deliveryInfo = options.deliveryInfo()) {
            null -> routePoint.address()?.comment()
            else -> when (position) {
                0 -> StringExtension.joinIgnoreIfEmpty(
                    ", ",
                    routePoint.address()?.comment(),
                    deliveryInfo.departureDetails(),
                    deliveryInfo.departureExtra()
                )
                1 -> StringExtension.joinIgnoreIfEmpty(
                    ", ",
                    routePoint.address()?.comment(),
                    deliveryInfo.destinationDetails(),
                    deliveryInfo.destinationExtra()
                )
                else -> routePoint.address()?.comment()
            }
        }
        // A null, empty or whitespace-only title falls back to the point info's comment hint.
        if (title.isNullOrBlank()) {
            title = routePoint.info()?.commentHint()
        }
        // Only null reaches the string resource. A blank commentHint from the info is returned as
        // it is.
        if (title == null) {
            title = context.getString(R.string.meet_point_hint)
        }
        // The title cannot be null here, because the branch above assigns a non-null resource
        // string.
        return title!!
    }

    /**
     * Binds empty route point to the item view.
     * @param context context.
     * @param position position.
     * @param totalCount total point count.
     * @param options use to format address.
     * @param item route points.
     */
    private fun bindAddressPoint(
        context: Context,
        position: Int,
        totalCount: Int,
        options: RoutePointOptions,
        item: RoutePointItem
    ) {
        val point = item.point()
        val pointInfo = point.info()

        // Points of type "point" get the departure or destination styling. Every other type gets a
        // neutral tint and an icon taken from its info.
        if (pointInfo?.type() == "point") {
            routePointView.setAddressIconTint(
                when (position) {
                    0 -> ContextCompat.getColor(context, R.color.IconFromPoint)
                    else -> ContextCompat.getColor(context, R.color.IconToPoint)
                }
            )
            routePointView.setAddressIcon(
                ContextCompat.getDrawable(context, R.drawable.ic_route_point)
            )
            routePointView.setButtonTitle(
                point.title(if (options.showFullTitle()) {
                    Int.MAX_VALUE
                } else {
                    options.titleMaxLength()
                })
                    ?: when (position) {
                        0 -> context.getString(if (totalCount == 1) {
                            R.string.specify_address
                        } else {
                            R.string.PointOfDeparture
                        })
                        else -> context.getString(R.string.Destination)
                    }
            )
            routePointView.setButtonSubtitle(
                point.subtitle()
            )
        } else {
            routePointView.setAddressIconTint(
                DimensionUtils.colorFromAttr(context, R.attr.SecondaryColor)
            )
            routePointView.setAddressIcon(
                ContextCompat.getDrawable(
                    context, pointInfo?.iconRes() ?: R.drawable.ic_route_point
                )
            )
            routePointView.setButtonTitle(
                point.title()
            )
            routePointView.setButtonSubtitle(
                point.subtitle()
            )
        }
        // A missing info or an empty value counts as unfilled and gets the secondary colour. This
        // holds for both branches above.
        if (item.point().info()?.value().isNullOrEmpty()) {
            routePointView.setButtonTitleColor(
                DimensionUtils.colorFromAttr(context, R.attr.SecondaryColor)
            )
        } else {
            routePointView.setButtonTitleColor(
                DimensionUtils.colorFromAttr(context, R.attr.DarkPrimaryTextColor)
            )
        }
        // An empty point always shows the chevron in the first end slot and hides the second slot.
        // Remove and add controls are offered only for filled points.
        routePointView.setEndFirstIconVisible(true)
        routePointView.setButtonEndFirstIconResource(R.drawable.ic_chevron_small_right)
        routePointView.setEndSecondIconVisible(false)
    }

    /**
     * Binds filled route point to the item view.
     * @param context context.
     * @param position position.
     * @param totalCount total point count.
     * @param options use to format address.
     * @param item route points.
     */
    private fun bindFilledPoint(
        context: Context,
        position: Int,
        totalCount: Int,
        options: RoutePointOptions,
        item: RoutePointItem
    ) {
        val point = item.point()
        // Uses the same position-based tint as the "point" branch of bindAddressPoint, regardless
        // of the info type.
        routePointView.setAddressIconTint(
            when (position) {
                0 -> ContextCompat.getColor(context, R.color.IconFromPoint)
                else -> ContextCompat.getColor(context, R.color.IconToPoint)
            }
        )
        routePointView.setAddressIcon(
            ContextCompat.getDrawable(context, R.drawable.ic_route_point)
        )
        routePointView.setButtonTitle(
            point.title(if (options.showFullTitle()) {
                Int.MAX_VALUE
            } else {
                options.titleMaxLength()
            })
        )
        routePointView.setButtonTitleColor(
            DimensionUtils.colorFromAttr(context, R.attr.DarkPrimaryTextColor)
        )
        routePointView.setButtonSubtitle(
            point.subtitle(false)
        )

        point.address()?.let {
            // Comments
            val pointInfo = point.info()
            // An explicit visibility flag on the point info wins. Without one, only the departure
            // row (position 0) shows its comment, and only if the options allow it.
            val showComment: Boolean = pointInfo?.isCommentVisible() ?: (position == 0 && options.showDepartureComment())
            val hintText = pointInfo?.commentHint() ?: context.getString(R.string.meet_point_hint)
            val commentText: CharSequence = resolvePointTitle(context, position, options, point)

            // resolvePointTitle falls back to the same hint text, so equality here detects that no
            // real comment exists. In that case the hint is shown with the second flag set to
            // true.
            if (commentText.isNotEmpty() && commentText != hintText) {
                routePointView.setCommentText(commentText)
            } else {
                routePointView.setCommentText(hintText, true)
            }
            routePointView.setCommentVisible(showComment)

            // With settings present, the departure chip is enabled only when departureChipEnabled
            // is true, and later rows only when destinationChipEnabled is true. A position of -1
            // ends in the false branch. Without settings, the chip is always enabled.
            options.commentSettings()?.let { restrictions ->
                val canChange =
                    if (position == 0 && restrictions.departureChipEnabled() == true) {
                        true
                    } else if (position > 0) {
                        restrictions.destinationChipEnabled() == true
                    } else {
                        false
                    }

                routePointView.setCommentChipEnabled(canChange)
            } ?: run {
                routePointView.setCommentChipEnabled(true)
            }

            // Remove button
            if (item.canRemove()) {
                // The first end slot becomes the clear icon for removable points and is hidden
                // otherwise.
                routePointView.setEndFirstIconVisible(true)
                routePointView.setButtonEndFirstIconResource(R.drawable.ic_clear)
            } else {
                routePointView.setEndFirstIconVisible(false)
            }

            // Add button
            if (item.canAdd()) {
                // When adding is allowed, the first slot stays visible only if the point is
                // removable, and the second slot shows the add icon.
                routePointView.setEndFirstIconVisible(item.canRemove())
                routePointView.setEndSecondIconVisible(true)
                routePointView.setButtonEndSecondIconResource(R.drawable.ic_add)
            } else {
                routePointView.setEndSecondIconVisible(false)
            }
        }
    }

    /**
     * Binds item to the view holder.
     * @param context context.
     * @param options options.
     * @param item item.
     * @param listener listener.
     */
    fun bind(
        context: Context,
        options: RoutePointOptions,
        item: RoutePointItem,
        listener: RoutePointListener?
    ) {
        // Each listener reads bindingAdapterPosition when the click happens, not when bind runs,
        // so a recycled or moved holder reports its current position. Clicks are dropped while the
        // position is NO_POSITION.
        routePointView.setButtonClickListener(object : DebouncedClickListener(1000) {
            public override fun onDebouncedClick(v: View?) {
                val adapterPos = bindingAdapterPosition
                if (adapterPos != RecyclerView.NO_POSITION) {
                    listener?.onPointClick(adapterPos, item)
                }
            }
        })

        // The first end icon confirms removal when the item is removable. Otherwise it acts as a
        // plain point click, as for the chevron on an empty point.
        routePointView.setButtonEndFirstIconClickListener(object : DebouncedClickListener(1000) {
            public override fun onDebouncedClick(v: View?) {
                val adapterPos = bindingAdapterPosition
                if (adapterPos != RecyclerView.NO_POSITION) {
                    if (item.canRemove()) {
                        listener?.confirmRemove(adapterPos, item)
                    } else {
                        listener?.onPointClick(adapterPos, item)
                    }
                }
            }
        })

        // The second end icon starts an edit when adding is allowed, and otherwise falls back to a
        // point click.
        routePointView.setButtonEndSecondIconClickListener(object : DebouncedClickListener(1000) {
            public override fun onDebouncedClick(v: View?) {
                val adapterPos = bindingAdapterPosition
                if (adapterPos != RecyclerView.NO_POSITION) {
                    if (item.canAdd()) {
                        listener?.onPointEdit(adapterPos, item)
                    } else {
                        listener?.onPointClick(adapterPos, item)
                    }
                }
            }
        })

        // The first listener handles a pick on the comment, and the second is passed on for the
        // long-press action.
        routePointView.setCommentClickListeners(
            object : DebouncedClickListener(1000) {
                public override fun onDebouncedClick(v: View?) {
                    val adapterPos = bindingAdapterPosition
                    if (adapterPos != RecyclerView.NO_POSITION) {
                        listener?.onPointPick(adapterPos, item)
                    }
                }
            },
            object : DebouncedClickListener(1000) {
                public override fun onDebouncedClick(v: View?) {
                    val adapterPos = bindingAdapterPosition
                    if (adapterPos != RecyclerView.NO_POSITION) {
                        listener?.onPointLongPress(adapterPos, item)
                    }
                }
            }
        )

        // The count is 0 when the holder is not attached to an adapter. It affects only the
        // position 0 title fallback for empty points.
        val totalCount = bindingAdapter?.itemCount ?: 0
        // This can be NO_POSITION (-1) during pending adapter updates. The bind helpers then treat
        // the row as a non-departure point.
        val position = bindingAdapterPosition
        // The loading indicator is updated before the visibility check, so it is set even for
        // hidden rows.
        routePointView.setAddressLoadingVisible(item.isLoading())
        if (item.isVisible()) {
            // Height and layout are restored only when the row goes from hidden to visible, which
            // avoids a layout request on every rebind.
            if (!ViewUtils.isVisible(itemView)) {
                ViewUtils.makeVisible(itemView)
                itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                itemView.requestLayout()
            }
            val spaceHorizontal = DimensionUtils.dpToPx(itemView.context, 8)
            // Spacing of 8 dp is applied to visible rows, while hidden rows below get 0 so they
            // take no space.
            ViewUtils.setSpacing(itemView, spaceHorizontal)

            // A point with no address is drawn in its empty state, and one with an address gets
            // the full comment and add or remove controls.
            if (item.point().address() == null) {
                bindAddressPoint(
                    context,
                    position,
                    totalCount,
                    options,
                    item
                )
            } else {
                bindFilledPoint(
                    context,
                    position,
                    totalCount,
                    options,
                    item
                )
            }
        } else {
            ViewUtils.setSpacing(itemView, 0)
            if (ViewUtils.isVisible(itemView)) {
                ViewUtils.makeGone(itemView)
                // A zero height together with GONE collapses the row inside the list.
                itemView.layoutParams.height = 0
                itemView.requestLayout()
            }
        }
    }

    /**
     * Cancel animator for payload. If animator is null doing nothing.
     * @param payload payload.
     */
    fun cancelAnimator(payload: String) {
        // The entry keeps its key with a null value, and endAnimators skips null values.
        animators[payload]?.cancel()
        animators[payload] = null
    }

    /**
     * Clear animators. Doesn't stop them.
     */
    fun clearAnimators() {
        // References are dropped without cancelling, so running animators keep playing.
        animators.clear()
    }

    /**
     * Ends all animators. Sets current position of animation to the end. See
     * Animator#end() for more information.
     */
    fun endAnimators() {
        // Entries stay in the map after ending, so a later call ends them again.
        for (animator in animators.values) {
            animator?.end()
        }
    }

    /**
     * Stores the animator for payload and starts it.
     * @param payload payload.
     * @param animator animation settings.
     */
    fun startAnimator(payload: String, animator: Animator) {
        // An animator already stored under the same payload is replaced without being cancelled.
        animators[payload] = animator
        animator.start()
    }

    fun hasActiveButton(): Boolean {
        // Returns whatever the view reports from performing a comment click.
        return routePointView.performCommentClick()
    }

    companion object {
        /**
         * Layout resource of this view holder.
         */
        val layoutId: Int
            get() = R.layout.new_route_point
    }
}
