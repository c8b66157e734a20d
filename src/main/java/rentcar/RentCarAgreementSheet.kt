/*
 * Builds the sheet in code: the agreement text above an accept button. show() is the entry point;
 * it stores the callback on the new instance and shows it under one fixed tag.
 */
package rentcar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import agreement.getRentCarAgreementText
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.priravik.base.R

/**
 * Asks for the rent-car agreement before the order goes on. Only the accept button runs the
 * continuation; closing the sheet runs nothing.
 */
class RentCarAgreementSheet : BottomSheetDialogFragment() {

    /**
     * Null on any instance not made by show(), in which case the accept button only closes the
     * sheet.
     */
    private var onAccepted: (() -> Unit)? = null

    companion object {
        private const val TAG = "rent_car_agreement"

        fun show(fragmentManager: FragmentManager, onAccepted: () -> Unit): RentCarAgreementSheet =
            RentCarAgreementSheet().also {
                it.onAccepted = onAccepted
                it.show(fragmentManager, TAG)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The continuation lives only in memory: a sheet that the system recreates closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // 16 dp turned into pixels; at density 2.0 this gives 32 px of padding on each side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply { text = getRentCarAgreementText(context) })
            addView(Button(context).apply {
                text = getString(R.string.rent_car_agreement_accept)
                setOnClickListener {
                    // Reads the callback before dismissing, so the action runs after the sheet
                    // closes, using the value held at tap time.
                    val action = onAccepted
                    dismissAllowingStateLoss()
                    action?.invoke()
                }
            })
        }
    }
}
