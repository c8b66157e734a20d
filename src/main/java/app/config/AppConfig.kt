/*
 * Makes config.AppConfig usable as AppConfig inside app.config, the same type.
 */
package app.config

typealias AppConfig = config.AppConfig
