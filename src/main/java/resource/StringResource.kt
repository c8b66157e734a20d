package resource

import android.content.Context

/** A text given by an Android string resource, or no text. */
sealed interface StringResource {
    fun resolve(context: Context): String?
}

object NoResource : StringResource {
    override fun resolve(context: Context): String? = null
}

class Resource private constructor(val id: Int) : StringResource {
    override fun resolve(context: Context): String? = context.getString(id)

    override fun equals(other: Any?): Boolean = other is Resource && other.id == id

    override fun hashCode(): Int = id

    companion object {
        /** The string resource id, as given. */
        fun id(resId: Int): Int = resId

        fun of(id: Int): Resource = Resource(id)
    }
}
