package utils

/** The items of [list] that are of type [T]; empty for null. */
inline fun <reified T> castList(list: List<*>?): List<T> = list.orEmpty().filterIsInstance<T>()
