package panels

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.model.SendCodeType
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet listing the channels a new code can be sent by; tapping one closes the sheet and
 * reports it. The channels and the callback live only as long as this instance (not restored).
 */
class SendCodeTypeListPanel : BottomSheetDialogFragment() {

    private var types: () -> List<SendCodeType> = { emptyList() }
    private var onSelected: ((SendCodeType) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, padding, 0, padding)
            types().filter { it.isVisible != false }.forEach { type ->
                addView(TextView(context).apply {
                    text = type.name ?: type.type?.value.orEmpty()
                    setPadding(padding, padding, padding, padding)
                    setOnClickListener {
                        dismissAllowingStateLoss()
                        onSelected?.invoke(type)
                    }
                })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without its callback (after recreation) the sheet has nothing to report to.
        if (onSelected == null) dismissAllowingStateLoss()
    }

    fun showPanel(manager: FragmentManager, tag: String) {
        if (manager.findFragmentByTag(tag) == null && !manager.isStateSaved) show(manager, tag)
    }

    companion object {
        fun newInstance(types: () -> List<SendCodeType>, onSelected: (SendCodeType) -> Unit): SendCodeTypeListPanel =
            SendCodeTypeListPanel().also {
                it.types = types
                it.onSelected = onSelected
            }
    }
}
