package errors

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Reports an error that was caught: to logcat under the source's class name and to Crashlytics as
 * a non-fatal. Never throws.
 */
object ErrorHandler {
    fun handle(source: Any, throwable: Throwable) {
        log(source, throwable)
        runCatching { FirebaseCrashlytics.getInstance().recordException(throwable) }
    }

    fun log(source: Any, throwable: Throwable) {
        runCatching { Log.e(tagOf(source), throwable.message ?: throwable.javaClass.name, throwable) }
    }

    private fun tagOf(source: Any): String =
        (if (source is Class<*>) source.simpleName else source.javaClass.simpleName).ifEmpty { "ErrorHandler" }.take(23)
}
