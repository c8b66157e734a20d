/*
 * Gives listeners.DebouncedClickListener a name in this package.
 */
package app.ui.listeners

typealias DebouncedClickListener = listeners.DebouncedClickListener
