package app.model

/**
 * The tariff categories of the order panel, the selected one and the selected tariffs' ids, with
 * the title the panel shows for the choice.
 */
data class CategoriesDataset(
    val categories: List<TariffCategory>,
    val selected: TariffCategory?,
    val selectedIds: ArrayList<Int>,
    val title: CharSequence? = selected?.name
)
