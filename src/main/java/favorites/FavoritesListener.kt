package favorites

/** The host of the favourites tab: opens, edits and adds favourites. */
interface FavoritesListener {
    /** Type 0 is a trip, 1 and 2 are addresses. */
    fun openFavoriteEditor(id: Long, type: Int)

    fun onFavoriteSelected(favoriteId: Long)

    /** The speed dial's add-trip or add-address button. */
    fun onFabClicked(id: Int)
}
