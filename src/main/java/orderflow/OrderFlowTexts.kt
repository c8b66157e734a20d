package orderflow

import android.content.Context
import com.priravik.priravik.feature.order.CreateOrderFlow

/** What the create-order button says in the usual flow. */
class OrderParams(val title: CharSequence)

/** What the button and the line under it say when the tariff needs the rent-car agreement. */
class RentParams(val acceptTitle: CharSequence, val agreementText: CharSequence)

/**
 * The create-order button's title: with the agreement shown on the main screen pressing it also
 * accepts the agreement, so it says so.
 */
fun orderButtonTitle(flow: CreateOrderFlow?, context: Context, order: OrderParams, rent: RentParams): CharSequence =
    if (flow == CreateOrderFlow.AGREEMENT_ON_MAIN) rent.acceptTitle else order.title

/** The agreement line under the button. */
fun rentCarAgreementText(rent: RentParams): CharSequence = rent.agreementText
