/*
 * Lets code in the log package use logging.Logger under this name.
 */
package log

typealias Logger = logging.Logger
