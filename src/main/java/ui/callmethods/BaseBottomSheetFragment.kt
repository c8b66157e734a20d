/*
 * Holds the inflated sheet binding between onCreateView and onDestroyView, and hands its views to
 * subclasses through accessors that throw outside that window. On start the sheet is set to fully
 * expanded, and a callback is attached that turns a swipe to hidden into a dismissal. The callback
 * is detached when the view is destroyed.
 */
package ui.callmethods

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.CallMethodsSheetBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet with a title, a message, a list and a progress view; the sheet's behaviour is
 * reachable once the dialog is shown. Hiding the sheet dismisses it.
 */
abstract class BaseBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Null outside onCreateView to onDestroyView; cleared so the fragment does not keep the views
     * of a destroyed view.
     */
    private var binding: CallMethodsSheetBinding? = null

    /** The host activity's view-model factory (Hilt's), which builds the view models this sheet's screens use. */
    override val defaultViewModelProviderFactory: androidx.lifecycle.ViewModelProvider.Factory
        get() = requireActivity().defaultViewModelProviderFactory

    private val hideCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // dismissAllowingStateLoss, because a plain dismiss after the state is saved throws.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) dismissAllowingStateLoss()
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        CallMethodsSheetBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list always gets a vertical layout manager here, so only an adapter has to be set on
        // it.
        contactsList().layoutManager = LinearLayoutManager(requireContext())
    }

    override fun onStart() {
        super.onStart()
        // The dialog and its behaviour exist only once the dialog is created, so the callback and
        // the expanded state are set here rather than in onViewCreated.
        bottomSheetBehavior()?.apply {
            addBottomSheetCallback(hideCallback)
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onDestroyView() {
        // Runs before the binding is cleared; does nothing when there is no BottomSheetDialog.
        bottomSheetBehavior()?.removeBottomSheetCallback(hideCallback)
        binding = null
        super.onDestroyView()
    }

    /**
     * Null before the dialog exists or when it is not a BottomSheetDialog.
     */
    fun bottomSheetBehavior(): BottomSheetBehavior<FrameLayout>? = (dialog as? BottomSheetDialog)?.behavior

    fun progressView(): View = requireBinding().progress

    fun messageView(): TextView = requireBinding().message

    fun titleView(): TextView = requireBinding().title

    fun contactsList(): RecyclerView = requireBinding().contactsList

    fun contentContainer(): ViewGroup = requireBinding().contentContainer

    /**
     * Throws outside the view's lifetime, e.g. from a callback that runs after onDestroyView.
     */
    private fun requireBinding(): CallMethodsSheetBinding =
        binding ?: throw IllegalStateException("The sheet's view is not created")
}
