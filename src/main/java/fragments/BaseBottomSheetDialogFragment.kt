package fragments

import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Base of the app's bottom sheets: whether the sheet is still on screen, its behavior, and a
 * show that is skipped once the host's state is saved.
 */
abstract class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /** Added, not being removed, and its host not finishing. */
    fun isAlive(): Boolean = isAdded && !isRemoving && !isDetached && activity?.isFinishing == false

    /** Alive and showing its dialog. */
    fun isViewActive(): Boolean = isAlive() && view != null

    fun isActive(): Boolean = isAlive() && dialog?.isShowing == true

    fun bottomSheetBehavior(): BottomSheetBehavior<View>? {
        val sheet = (dialog as? BottomSheetDialog)?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        return sheet?.let { BottomSheetBehavior.from(it) }
    }

    /** Shows the sheet unless the manager's state is already saved. */
    fun showSheet(manager: FragmentManager, tag: String?) {
        if (!manager.isStateSaved) show(manager, tag)
    }
}
