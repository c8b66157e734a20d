package app.ext

object ListExt {
    /** The list with every element that is not a T replaced by null; null for a null list. */
    inline fun <reified T> safeList(list: List<*>?): List<T?>? = list?.map { it as? T }
}
