/*
 * Builds the panel's order and rent parameters from string resources; the rent parameters also
 * carry the agreement text.
 */
package com.priravik.priravik.feature.order

import agreement.getRentCarAgreementText
import com.priravik.base.R
import orderflow.OrderParams
import orderflow.RentParams

internal fun OrderPanelFragment.getOrderParams(): OrderParams = OrderParams(getString(R.string.order_button))

internal fun OrderPanelFragment.getRentParams(): RentParams =
    RentParams(getString(R.string.rent_car_agree_and_order), getRentCarAgreementText(requireContext()))
