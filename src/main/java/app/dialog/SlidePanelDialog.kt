/*
 * Provides a bottom-sheet dialog holding a panel layout with header, title, list, progress bar and
 * empty-list text, for subclasses to fill. `onCreateView` inflates the layout and stores its parts
 * in public fields. `onViewCreated` then looks up the sheet's BottomSheetBehavior on the parent
 * view. When the sheet is swiped to the hidden state, the fragment is dismissed.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.priravik.base.R
import ui.callmethods.BaseBottomSheetFragment

open class SlidePanelDialog : BaseBottomSheetFragment() {
    lateinit var contentContainer: ViewGroup
    lateinit var contentView: View
    protected var bottomSheetBehavior: BottomSheetBehavior<*>? = null
        private set
    lateinit var customHeaderContainer: ViewGroup
    lateinit var emptyItems: TextView
    lateinit var headerContainer: ViewGroup
    lateinit var progress: ProgressBar
    lateinit var recyclerView: RecyclerView
    lateinit var title: TextView
    /**
     * Hidden is treated as closed; the callback removes itself before dismissing, so it cannot
     * fire again on the dismissed sheet.
     */
    private var bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                bottomSheetBehavior?.removeBottomSheetCallback(this)
                dismissAllowingStateLoss()
            }
        }
    }

    private fun attachBottomSheetCallback() {
        try {
            // This needs contentView to sit inside a CoordinatorLayout child; if there is no
            // parent or the behavior has another type, the cast throws and the catch closes the
            // panel.
            val behavior: Any? = ((contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams).behavior
            // A null behavior leaves no callback attached, so hiding the sheet would not dismiss
            // the fragment.
            this.bottomSheetBehavior = behavior as BottomSheetBehavior<*>?
            bottomSheetBehavior?.addBottomSheetCallback(bottomSheetCallback)
        } catch (ex: Throwable) {
            ex.printStackTrace()
            dismissAllowingStateLoss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The view from super is ignored; the panel layout is what the fragment shows.
        super.onCreateView(inflater, container, savedInstanceState)
        contentView = View.inflate(getContext(), R.layout.fragment_slide_panel, null as ViewGroup?)
        customHeaderContainer = contentView.findViewById(R.id.customHeaderContainer)
        headerContainer = contentView.findViewById(R.id.llHeader)
        contentContainer = contentView.findViewById(R.id.llContentContainer)
        title = contentView.findViewById(R.id.tvHeader)
        emptyItems = contentView.findViewById(R.id.tvNoItems)
        progress = contentView.findViewById(R.id.progress)
        recyclerView = contentView.findViewById(R.id.panel_list)
        // The list is vertical by default; subclasses only need to set an adapter.
        recyclerView.layoutManager = LinearLayoutManager(contentView.context)
        return this.contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreateView because the behavior is read from contentView's
        // parent.
        attachBottomSheetCallback()
    }
}
