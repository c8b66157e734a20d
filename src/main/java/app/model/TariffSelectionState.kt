/*
 * Holds tariff choice state: offered tariffs, the selected tariff and carrier, and whether the
 * selection is enabled.
 */
package app.model

class TariffSelectionState(
    val tariffs: List<Tariff>? = null,
    val selectedTariff: Tariff? = null,
    val selectedCarrier: Carrier? = null,
    val isEnabled: Boolean = true,
)
