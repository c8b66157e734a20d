/*
 * Builds a bottom sheet with one button for each seat count from 1 to the maxSeats argument. A tap
 * reports through onSeatsSelected and sets the selected flag. That flag keeps the later dismissal
 * from also being reported as onDismissed.
 */
package dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.priravik.base.R

/** Asks how many seats to book, from 1 up to the seats still free. */
class SeatsDialog : BottomSheetDialogFragment() {

    interface Listener {
        fun onSeatsSelected(dialog: DialogInterface?, selectedSeat: Int)
        fun onDismissed(dialog: DialogInterface?)
    }

    /**
     * Held only in memory, not in the arguments.
     */
    private var listener: Listener? = null
    private var selected = false

    companion object {
        private const val EXTRA_MAX_SEATS = "extraMaxSeats"

        fun newInstance(listener: Listener?, maxSeats: Int): SeatsDialog =
            SeatsDialog().apply {
                this.listener = listener
                arguments = Bundle().apply { putInt(EXTRA_MAX_SEATS, maxSeats) }
            }
    }

    /** Shows the sheet unless the manager has already saved its state; returns whether it was shown. */
    fun safeShowSheet(manager: FragmentManager?, tag: String?): Boolean {
        // Showing after state is saved makes FragmentManager throw, so the sheet is skipped and
        // false is returned.
        if (manager == null || manager.isStateSaved) return false
        show(manager, tag)
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        root.addView(TextView(context).apply { text = getString(R.string.seats_dialog_title) })
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // Missing arguments or a count below 1 give an empty row with no buttons.
        val maxSeats = arguments?.getInt(EXTRA_MAX_SEATS) ?: 0
        for (seat in 1..maxSeats) {
            row.addView(Button(context).apply {
                text = seat.toString()
                setOnClickListener {
                    selected = true
                    // With a listener, closing the sheet is left to it through the passed dialog.
                    // Without one, the sheet dismisses itself.
                    listener?.onSeatsSelected(dialog, seat) ?: dismissAllowingStateLoss()
                }
            })
        }
        root.addView(row)
        return root
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Reported only when no seat was tapped.
        if (!selected) listener?.onDismissed(dialog)
    }
}
