package app.tariffs.panel

/** What the tariff panel shows for the chosen category. */
object TariffsPanelState {

    /** One tariff row: its price from, the calculated description and delivery time, and whether it is picked. */
    data class TariffPanelItem(
        val classId: Int,
        val categoryCode: String,
        val name: String,
        val isDefault: Int,
        val description: String?,
        val minPriceString: String?,
        val minTariffDeliveryTime: Int?,
        val isSelected: Boolean,
        val multiTariffsEnabled: Boolean,
        val tariffInfoEnabled: Boolean
    )
}
