/*
 * Passes a CompoundButton's check change to OptionViewFactory.onValueSwitchChanged, together with
 * the state and views captured at construction and the button and its new value.
 */
package app.options.ui

import android.view.View
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import app.model.OrderOption
import com.priravik.priravik.feature.options.OptionViewFactory
import kotlin.jvm.internal.Ref

class TripOptionsCheckListener(
    val checkedState: Ref.BooleanRef,
    val anchorView: View,
    val listView: RecyclerView,
    val optionsHost: OptionViewFactory,
    val item: OrderOption
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        OptionViewFactory.onValueSwitchChanged(
            checkedState,
            anchorView,
            listView,
            optionsHost,
            item,
            buttonView,
            isChecked
        )
    }
}
