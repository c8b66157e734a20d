/*
 * Forwards log calls to Timber, either untagged or through a Tagged wrapper that sets its tag
 * before each call.
 */
package logging

import timber.log.Timber

/** App log over Timber (planted in debug builds only). */
object Logger {

    @JvmStatic
    val instance: Logger
        get() = this

    /**
     * Holds a tag and applies it with Timber.tag on every call, as Timber's tag lasts for one call
     * only.
     */
    class Tagged internal constructor(private val tag: String) {
        fun tag(): String = tag
        fun i(message: String, vararg args: Any?) = Timber.tag(tag).i(message, *args)
        fun info(message: String, vararg args: Any?) = Timber.tag(tag).i(message, *args)
        fun debug(message: String, vararg args: Any?) = Timber.tag(tag).d(message, *args)
        fun error(throwable: Throwable?, message: String? = null) = Timber.tag(tag).e(throwable, message)
    }

    /**
     * tag and withTag build the same wrapper.
     */
    @JvmStatic
    fun tag(tag: String): Tagged = Tagged(tag)

    @JvmStatic
    fun withTag(tag: String): Tagged = Tagged(tag)

    @JvmStatic
    fun i(message: String, vararg args: Any?) = Timber.i(message, *args)

    @JvmStatic
    fun info(message: String, vararg args: Any?) = Timber.i(message, *args)

    @JvmStatic
    fun debug(message: String, vararg args: Any?) = Timber.d(message, *args)

    @JvmStatic
    fun error(throwable: Throwable?, message: String? = null) = Timber.e(throwable, message)

    /**
     * log, logError and logException all call error with no message.
     */
    @JvmStatic
    fun log(throwable: Throwable?) = error(throwable)

    @JvmStatic
    fun logError(throwable: Throwable?) = error(throwable)

    @JvmStatic
    fun logException(throwable: Throwable?) = error(throwable)
}
