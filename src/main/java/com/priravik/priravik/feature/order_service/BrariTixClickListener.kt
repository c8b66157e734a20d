/*
 * Reacts to a pick in the meet-points panel, inside a coroutine launched on the fragment: it logs
 * the pick to analytics, then writes it to the route points view model.
 */
package com.priravik.priravik.feature.order_service

import kotlinx.coroutines.launch
import braritix.MeetPointsPanel

class BrariTixClickListener(private val fragment: OrderServiceFragment) : MeetPointsPanel.BrariTixSelectionListener {
    override fun brariTixSelected(
        indexPoint: Int,
        brariTix: String,
        contactName: String?,
        contactPhone: String?
    ) {
        fragment.launch {
            fragment.analytics.trackBrariTixSelected(brariTix)
            val viewModel = getRoutePointsViewModel(fragment)
            viewModel.setBrariTix(indexPoint, brariTix)
            // Index 0 passes true; any other index passes false.
            viewModel.setContact(indexPoint == 0, contactName, contactPhone)
        }
    }
}
