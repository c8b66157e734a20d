/*
 * Makes listeners.DebouncedClickListener usable under the app.listeners package name.
 */
package app.listeners

typealias DebouncedClickListener = listeners.DebouncedClickListener
