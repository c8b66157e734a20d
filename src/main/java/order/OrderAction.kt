/*
 * Tags order actions with a type string; the cancel-notification action also expires a set time
 * after it is created.
 */
package order

import java.util.concurrent.TimeUnit

sealed class OrderAction(
    val type: String
){

    class CancelNotificationAction(
        ttlMillis: Long = 0
    ) : OrderAction("CancelNotification"){

        /**
         * CancelNotification is invalid after current time exceeds [createdAtNanos] + [ttlNanos].
         */
        private val createdAtNanos = System.nanoTime()
        /**
         * System.nanoTime is monotonic, so wall-clock changes do not affect expiry; ttlMillis 1500
         * gives 1_500_000_000 ns, and the default 0 makes the action invalid as soon as nanoTime
         * moves past creation.
         */
        private val ttlNanos = TimeUnit.MILLISECONDS.toNanos(ttlMillis)

        fun isValid(): Boolean = createdAtNanos + ttlNanos > System.nanoTime()

    }

}
