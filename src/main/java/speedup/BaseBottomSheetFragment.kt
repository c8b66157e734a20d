package speedup

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A bottom sheet that knows whether it is still on screen, for work posted to run later. */
abstract class BaseBottomSheetFragment : BottomSheetDialogFragment() {
    protected val isActive: Boolean
        get() = isAdded && !isRemoving && !isDetached && view != null
}
