/*
 * Pairs an optional id with a CalculateResponse; create() returns an instance with both left null.
 */
package app.model

import com.priravik.priravik.struct.CalculateResponse

data class CalculateItem(
    val itemId: Long? = null,
    val response: CalculateResponse? = null
) {
    companion object {
        fun create() = CalculateItem()
    }

    override fun toString(): String = "CalculateItem(id=$itemId, response=$response)"
}
