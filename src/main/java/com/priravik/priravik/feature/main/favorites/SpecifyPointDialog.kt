package com.priravik.priravik.feature.main.favorites

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.priravik.base.R
import meta.TariffRoutePoint

/**
 * Asks which point of the current route a favourite address replaces: one row per route place,
 * titled by its address or, while empty, by the tariff's name for it.
 */
class SpecifyPointDialog : DialogFragment() {

    fun interface Callback {
        fun onPointSelected(index: Int)
    }

    private var callback: Callback? = null
    private var titles: Array<String> = emptyArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titles = arguments?.getStringArray(EXTRA_TITLES) ?: emptyArray()
        // The callback does not survive recreation, so a restored dialog closes itself.
        if (callback == null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.specify_point_title)
            .setItems(titles) { _, which -> callback?.onPointSelected(which) }
            .setNegativeButton(R.string.Cancel, null)
            .create()

    companion object {
        private const val EXTRA_TITLES = "extraTitles"

        fun newInstance(callback: Callback, points: List<TariffRoutePoint>): SpecifyPointDialog =
            SpecifyPointDialog().apply {
                this.callback = callback
                arguments = Bundle().apply {
                    putStringArray(EXTRA_TITLES, points.mapIndexed { index, item ->
                        item.getAddressText(false) ?: item.meta?.title ?: (index + 1).toString()
                    }.toTypedArray())
                }
            }
    }
}
