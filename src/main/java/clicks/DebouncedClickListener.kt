/*
 * Makes listeners.DebouncedClickListener usable under the clicks package name as well.
 */
package clicks

typealias DebouncedClickListener = listeners.DebouncedClickListener
