/*
 * Dials the number picked in the denied-order dialog; requireContext throws if the fragment is no
 * longer attached.
 */
package com.priravik.priravik.feature.order_service

import app.ext.PhoneCaller
import com.priravik.priravik.feature.order.DeniedCreateOrderDialog

class CallCenterClickListener(private val fragment: OrderServiceFragment) : DeniedCreateOrderDialog.CallCenterCallback {
    override fun onCallCenterSelected(callCenterNumber: String) {
        PhoneCaller.call(fragment.requireContext(), callCenterNumber)
    }
}
