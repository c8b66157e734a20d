/*
 * Declares a channel that accepts raw push messages and exposes them as a Flow2 stream.
 */
package push

import flow.Flow2

interface PushChannel {
    fun deliver(message: RawPushMessage)

    fun get(): Flow2<RawPushMessage>
}
