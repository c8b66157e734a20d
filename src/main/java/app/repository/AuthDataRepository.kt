/*
 * Gives SessionStorage a second name, AuthDataRepository, resolving identically everywhere.
 */
package app.repository

typealias AuthDataRepository = SessionStorage
