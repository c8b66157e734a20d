package logging

import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Logs a caught error and reports it to Crashlytics as a non-fatal. */
object ErrorLogger {
    fun report(throwable: Throwable) {
        Logger.error(throwable)
        runCatching { FirebaseCrashlytics.getInstance().recordException(throwable) }
    }
}
