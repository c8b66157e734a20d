/*
 * Local names for debug types; DebugOption and DebugFlags name one type.
 */
package app.debug

typealias DebugManager = debug.DebugManager
typealias DebugFlags = debug.DebugFlags
typealias DebugOption = debug.DebugFlags
