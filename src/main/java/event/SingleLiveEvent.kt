/*
 * Makes livedata.SingleLiveEvent available in the event package under that name.
 */
package event

typealias SingleLiveEvent<T> = livedata.SingleLiveEvent<T>
