/*
 * Builds its whole view in code from the bundle that newInstance packs, and reports the choice
 * through a listener held only in memory. The selected-id set read from the arguments is changed
 * by the check boxes. The carrier radio group's tag records which tariff its buttons belong to.
 * chosenCarrier reads a checked button only when that tag matches the tariff; otherwise it takes
 * the tariff's first carrier. Every reported choice dismisses the panel.
 */
package tariffs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.model.Carrier
import app.model.Tariff
import app.model.TariffCategory
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.ArrayList

/**
 * The tariffs of one category. A category that allows several tariffs shows check boxes and a
 * confirm button; otherwise a tap on a tariff selects it. When the chosen tariff has several
 * carriers, the carrier is chosen below the list.
 */
class TariffsPanel : BottomSheetDialogFragment() {

    /**
     * Gets one tariff in single mode or a non-empty list in multi mode. In multi mode the radio
     * group is never filled, so the carrier is the first chosen tariff's first carrier, or null
     * when it has none.
     */
    interface Listener {
        fun onTariffSelected(tariffs: List<Tariff>?, carrier: Carrier?)
    }

    /**
     * Set only by newInstance and never written to the arguments.
     */
    private var listener: Listener? = null

    companion object {
        private const val EXTRA_CATEGORY_NAME = "extraCategoryName"
        private const val EXTRA_TARIFFS = "extraTariffs"
        private const val EXTRA_MULTI = "extraMulti"
        private const val EXTRA_SELECTED = "extraSelected"

        /**
         * Copies the category into the arguments so onCreateView needs only the bundle. A null
         * tariff list or selection becomes an empty list, and a null multiTariffsEnabled counts as
         * single mode.
         */
        fun newInstance(category: TariffCategory, selectedTariffIds: List<Int>?, listener: Listener?): TariffsPanel =
            TariffsPanel().apply {
                this.listener = listener
                arguments = Bundle().apply {
                    putString(EXTRA_CATEGORY_NAME, category.name)
                    putParcelableArrayList(EXTRA_TARIFFS, ArrayList(category.tariffs.orEmpty()))
                    putBoolean(EXTRA_MULTI, category.multiTariffsEnabled == true)
                    putIntegerArrayList(EXTRA_SELECTED, ArrayList(selectedTariffIds.orEmpty()))
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener lives only in memory: a panel that the system recreates closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val args = requireArguments()
        @Suppress("DEPRECATION")
        val tariffs = args.getParcelableArrayList<Tariff>(EXTRA_TARIFFS).orEmpty()
        val multi = args.getBoolean(EXTRA_MULTI)
        // A mutable copy: in multi mode the check boxes add and remove ids here, and the OK button
        // reads it.
        val selected = args.getIntegerArrayList(EXTRA_SELECTED).orEmpty().toMutableSet()
        // 16dp in pixels, e.g. 40 at a density of 2.5; single-mode rows use half of it as vertical
        // padding.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        root.addView(TextView(context).apply { text = args.getString(EXTRA_CATEGORY_NAME) })
        // Filled only in single mode; its tag holds the class id of the tariff whose carriers it
        // shows, and it is null until such a tariff is tapped.
        val carriers = RadioGroup(context)

        // Clears the old buttons first so switching tariffs does not stack lists. With fewer than
        // two carriers nothing is shown, and otherwise the first carrier starts checked.
        fun showCarriers(tariff: Tariff?) {
            carriers.removeAllViews()
            val list = tariff?.getCarriers().orEmpty()
            if (list.size < 2) return
            list.forEachIndexed { index, carrier ->
                carriers.addView(RadioButton(context).apply {
                    // RadioGroup tracks the checked button by view id, so each button needs its
                    // own id for checkedRadioButtonId to find it.
                    id = View.generateViewId()
                    text = carrier.name
                    isChecked = index == 0
                    // The Carrier rides on the button so chosenCarrier can read it back.
                    tag = carrier
                })
            }
        }

        fun chosenCarrier(tariff: Tariff?): Carrier? {
            // A checked button counts only while the group shows this tariff's carriers. On a tag
            // mismatch or with no checked button, the first carrier is used, or null when there
            // are none.
            val checked = if (carriers.tag == tariff?.getClassId()) carriers.findViewById<View>(carriers.checkedRadioButtonId) else null
            return (checked?.tag as? Carrier) ?: tariff?.getCarriers()?.firstOrNull()
        }

        if (multi) {
            tariffs.forEach { tariff ->
                root.addView(CheckBox(context).apply {
                    text = tariff.getName()
                    isChecked = tariff.getClassId() in selected
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) selected.add(tariff.getClassId()) else selected.remove(tariff.getClassId())
                    }
                })
            }
            root.addView(Button(context).apply {
                text = getString(android.R.string.ok)
                setOnClickListener {
                    // Keeps the panel's tariff order, not the order in which the boxes were
                    // ticked.
                    val chosen = tariffs.filter { it.getClassId() in selected }
                    // An empty choice reports nothing and leaves the panel open.
                    if (chosen.isEmpty()) return@setOnClickListener
                    listener?.onTariffSelected(chosen, chosenCarrier(chosen.first()))
                    dismissAllowingStateLoss()
                }
            })
        } else {
            tariffs.forEach { tariff ->
                root.addView(TextView(context).apply {
                    text = tariff.getName()
                    setPadding(0, padding / 2, 0, padding / 2)
                    // Marks the previously chosen tariff only through the view's selected state.
                    isSelected = tariff.getClassId() in selected
                    setOnClickListener {
                        val carrierList = tariff.getCarriers().orEmpty()
                        // The first tap on a tariff with several carriers only shows its carriers;
                        // a second tap on the same tariff reports it. For example, tap A (3
                        // carriers) and the radio list appears, then tap A again and A is reported
                        // with the checked carrier. Tapping B in between retags the group to B.
                        if (carrierList.size > 1 && carriers.tag != tariff.getClassId()) {
                            carriers.tag = tariff.getClassId()
                            showCarriers(tariff)
                            return@setOnClickListener
                        }
                        // Reached at once for a tariff with zero or one carrier, which reports its
                        // only carrier or null.
                        listener?.onTariffSelected(listOf(tariff), chosenCarrier(tariff))
                        dismissAllowingStateLoss()
                    }
                })
            }
        }
        // Added last so the carrier buttons appear below the tariff rows.
        root.addView(carriers)
        return root
    }
}
