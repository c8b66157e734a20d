/*
 * The same alias for the events package, pointing at livedata.SingleLiveEvent.
 */
package events

typealias SingleLiveEvent<T> = livedata.SingleLiveEvent<T>
