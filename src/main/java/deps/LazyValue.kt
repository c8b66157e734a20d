package deps

/** A value made on first use and kept; get() is safe to call from any thread. */
class LazyValue<T>(initializer: () -> T) {
    private val value by lazy(initializer)

    fun get(): T = value
}
