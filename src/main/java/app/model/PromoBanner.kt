/*
 * Holds a promo banner's type, texts, button link and image link.
 */
package app.model

import app.text.TextSpec

class PromoBanner(
    val type: String,
    val title: TextSpec,
    val description: TextSpec,
    val button: TextSpec,
    val buttonUrl: String,
    val imageUrl: String,
    private val isShown: Boolean?
)
