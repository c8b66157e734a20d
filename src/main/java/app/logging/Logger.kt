/*
 * Makes logging.Logger usable under the app.logging package name.
 */
package app.logging

typealias Logger = logging.Logger
