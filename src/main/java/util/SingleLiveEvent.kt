/*
 * Makes livedata's SingleLiveEvent reachable under the util package name.
 */
package util

typealias SingleLiveEvent<T> = livedata.SingleLiveEvent<T>
