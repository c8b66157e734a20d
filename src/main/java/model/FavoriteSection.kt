package model

/**
 * The favourite-route part of the edit screen: whether it shows, the route's name, the marker
 * colours to pick from and the one picked.
 */
data class FavoriteSection(
    val visible: Boolean,
    val name: String? = null,
    val colors: List<String> = emptyList(),
    val selectedColor: String? = null
)
