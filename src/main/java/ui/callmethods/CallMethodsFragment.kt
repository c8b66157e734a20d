/*
 * Shows a bottom sheet that lists a ride's contact methods, or a message in their place. On view
 * creation it reads the ride id, place and two flags from saved state or arguments. It then
 * observes the view model's loading, message and contacts data and asks it to load. A message
 * either hides the sheet or animates the container to show the text. Contacts fill the list, whose
 * height may animate open, and each pick, close or cancel goes to the listener and hides the
 * sheet.
 */
package ui.callmethods

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import app.ext.ViewUtils
import app.notification.HeightAnimation
import app.order.ContactInfo
import app.order.ContactMethod
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.priravik.base.R
import com.priravik.priravik.feature.trip.call.CallMethodsViewModel

class CallMethodsFragment : BaseBottomSheetFragment() {

    private val viewModel: CallMethodsViewModel by viewModels()

    /**
     * -1 stands for no ride, and newInstance also stores -1 for a null trip id.
     */
    private var rideId: Long = -1
    private var place: String? = null
    private var isAddTicketAvailable: Boolean = false
    private var isForFeedback: Boolean = false

    /**
     * Kept only as a field and never written to the bundle, so after the fragment is recreated it
     * stays null until setListener is called again.
     */
    private var listener: CallMethodsListener? = null

    fun setListener(listener: CallMethodsListener?) {
        this.listener = listener
    }

    interface CallMethodsListener {
        fun acceptsPlace(place: String?): Boolean
        fun onCancel3()
        fun onClose()
        fun onContactSelected(contact: ContactInfo, tryContactDriver: Boolean)
    }

    /**
     * Clearing the listener here means any callback after detach reaches no host.
     */
    override fun onDetach() {
        setListener(null)
        super.onDetach()
    }

    /**
     * These keys must match the ones read in onViewCreated and written in newInstance.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.apply {
            putLong("ride_id", rideId)
            putString("call_methods_fragment_place", place)
            putBoolean("call_methods_fragment_for_feedback", isForFeedback)
            putBoolean("call_methods_fragment_add_ticket", isAddTicketAvailable)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Saved state wins over arguments, and since onSaveInstanceState writes all four keys, the
        // restored values fully replace the originals.
        val args = savedInstanceState ?: arguments

        // Bundle.getLong returns 0 for a missing key, so the -1 fallback applies only when there
        // is no bundle at all.
        rideId = args?.getLong("ride_id") ?: -1
        place = args?.getString("call_methods_fragment_place")
        isForFeedback = args?.getBoolean("call_methods_fragment_for_feedback") ?: false
        isAddTicketAvailable = args?.getBoolean("call_methods_fragment_add_ticket") ?: false

        viewModel.loading.observe(viewLifecycleOwner) {
            ViewUtils.showIf(progressView(), it, hiddenVisibility = View.INVISIBLE)
        }

        viewModel.message.observe(viewLifecycleOwner) {
            showPlace(it)
        }

        viewModel.contacts.observe(viewLifecycleOwner) {
            showContacts(it.first, it.second, it.third)
        }

        // This runs on every view creation, so a recreated view loads again.
        viewModel.load(rideId, place, isForFeedback)
    }

    private var heightAnimator: ValueAnimator? = null

    /**
     * Listeners are removed before cancel so the end callback does not resize a list whose view is
     * being torn down.
     */
    override fun onDestroyView() {
        heightAnimator?.removeAllUpdateListeners()
        heightAnimator?.removeAllListeners()
        heightAnimator?.cancel()
        heightAnimator = null
        super.onDestroyView()
    }

    private fun showPlace(place: String?) {
        // The listener is asked first, so it also sees blank or null text; the sheet hides if it
        // accepts the text or the text is blank.
        if (listener?.acceptsPlace(place) == true || place.isNullOrBlank()) {
            bottomSheetBehavior()?.state = BottomSheetBehavior.STATE_HIDDEN
        } else {
            // The change block swaps the title and list for the message, and doOnEnd puts the
            // container back to WRAP_CONTENT so it can resize later.
            val heightAnimation = HeightAnimation.createAnimatedLayoutChange(contentContainer(), 150,
                {
                    messageView().text = place
                    ViewUtils.show(messageView())
                    ViewUtils.gone(titleView())
                    ViewUtils.gone(contactsList())
                },
                doOnEnd = {
                    contentContainer().layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    contentContainer().requestLayout()
                })
            heightAnimation.start()
        }
    }

    private fun showContacts(callContacts: List<ContactInfo>, animate: Boolean, forFeedback: Boolean) {
        // The title comes from the string resource when tryContactDriver is set; otherwise it
        // comes from the bundle's title, with the resource as a fallback for a blank or null
        // bundle.
        val renderBundle = { bundle: ContactInfo?, tryContactDriver: Boolean ->
            titleView().text = if (tryContactDriver) getString(R.string.contact_methods_title) else {
                if (bundle?.title.isNullOrBlank() == true) getString(R.string.contact_methods_title) else bundle?.title
            }
            contactsList().adapter = CallMethodsAdapter(bundle?.methods ?: listOf(), object : CallMethodsAdapter.Listener {

                // Only the chosen method is passed on, wrapped in a new ContactInfo that keeps the
                // bundle's id and title; with a null bundle nothing is sent and the sheet stays
                // open.
                override fun onMethodSelected(contactMethod: ContactMethod) {
                    bundle?.let {
                        listener?.onContactSelected(
                            ContactInfo(it.id, it.title, listOf(contactMethod)), tryContactDriver)
                        bottomSheetBehavior()?.state = BottomSheetBehavior.STATE_HIDDEN
                    }
                }

                override fun onClose() {
                    listener?.onClose()
                    bottomSheetBehavior()?.state = BottomSheetBehavior.STATE_HIDDEN
                }

                override fun onCancel() {
                    listener?.onCancel3()
                    bottomSheetBehavior()?.state = BottomSheetBehavior.STATE_HIDDEN
                }
            }, tryContactDriver, isAddTicketAvailable)

            if (animate) {
                ViewUtils.hide(progressView())
                // measure(0, 0) uses UNSPECIFIED for both sides and gives the list's natural
                // height; the height is then set to 0 so the animation starts collapsed.
                contactsList().measure(0, 0)
                val targetHeight = contactsList().measuredHeight
                contactsList().apply {
                    layoutParams.height = 0
                    requestLayout()
                }
                ViewUtils.show(contactsList())

                // Any earlier animator is cancelled so two animations do not both write the list's
                // height.
                heightAnimator?.cancel()

                heightAnimator = ValueAnimator.ofInt(0, targetHeight).apply {
                    interpolator = FastOutSlowInInterpolator()
                    duration =
                        resources.getInteger(android.R.integer.config_longAnimTime).toLong()

                    addUpdateListener {
                        contactsList().layoutParams.height = it.animatedValue as Int
                        contactsList().requestLayout()
                    }

                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // WRAP_CONTENT after the animation lets the list follow later content
                            // changes.
                            contactsList().layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            contactsList().requestLayout()
                        }
                    })
                }

                heightAnimator?.start()
            } else {
                ViewUtils.show(contactsList())
            }
        }
        // Each bundle replaces the adapter and title, so with two bundles only the second stays on
        // screen.
        if (callContacts.isNotEmpty()) {
            contactsList().adapter = null
            callContacts.forEach {
                renderBundle(it, forFeedback)
            }
        } else {
            // For feedback, an empty result still shows the default title and an empty list;
            // otherwise the error text goes through showPlace.
            if (forFeedback) {
                contactsList().adapter = null
                renderBundle(null, forFeedback)
            } else {
                showPlace(getString(R.string.ProgramErrorMsg))
            }
        }
    }

    companion object {
        /**
         * The listener is set directly because it cannot go into the arguments bundle.
         */
        fun newInstance(
            tripId: Long?,
            place: String?,
            listener: CallMethodsListener?,
            forFeedback: Boolean = false,
            availableTicket: Boolean = false
        ): CallMethodsFragment {
            return CallMethodsFragment().apply {
                setListener(listener)
                this.arguments = Bundle().apply {
                    putLong("ride_id", tripId ?: -1)
                    putString("call_methods_fragment_place", place)
                    putBoolean("call_methods_fragment_for_feedback", forFeedback)
                    putBoolean("call_methods_fragment_add_ticket", availableTicket)
                }
            }
        }
    }
}
