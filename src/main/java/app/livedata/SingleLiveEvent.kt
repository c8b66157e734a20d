/*
 * Gives the generic livedata.SingleLiveEvent<T> a name in this package, with the type parameter
 * passed through.
 */
package app.livedata

typealias SingleLiveEvent<T> = livedata.SingleLiveEvent<T>
