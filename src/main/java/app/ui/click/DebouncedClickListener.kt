/*
 * Gives listeners.DebouncedClickListener a name in this package.
 */
package app.ui.click

typealias DebouncedClickListener = listeners.DebouncedClickListener
