/*
 * Makes listeners.DebouncedClickListener usable under the ui package name.
 */
package ui

typealias DebouncedClickListener = listeners.DebouncedClickListener
