/*
 * Holds category filter state: offered categories, selected tariff ids, the chosen category and
 * whether the filter is enabled.
 */
package app.model

class CategoryFilterState(
    val categories: List<TariffCategory>? = null,
    val selectedTariffsIds: List<Int>? = null,
    val selectedCategory: TariffCategory? = null,
    val isEnabled: Boolean = true,
)
