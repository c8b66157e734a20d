package com.priravik.priravik.feature.order

/** How an order is created; chosen from remote config "createOrderFlow" for rent-agreed tariffs. */
enum class CreateOrderFlow {
    UNKNOWN,
    NORMAL,
    AGREEMENT_PANEL,
    AGREEMENT_ON_MAIN
}
