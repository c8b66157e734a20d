/*
 * Bundles an order's tariff title, categories and current selection; every field may be null.
 */
package app.model

data class OrderTariffsDataset(
    val title: CharSequence? = null,
    val categories: List<TariffCategory>? = null,
    val selectedTariffsIds: ArrayList<Int>? = null,
    val selectedCategory: TariffCategory? = null
)
