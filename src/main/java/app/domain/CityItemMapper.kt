package app.domain

import info.DriverInfo

object CityItemMapper {
    /** A missing amount counts as nothing owed. */
    fun map(debt: DriverInfo.Debt): CityItem = CityItem(debt.orderId, debt.amount ?: 0.0, debt.text, debt.date)
}
