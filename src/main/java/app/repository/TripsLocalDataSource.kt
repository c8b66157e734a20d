/*
 * Gives LocalDataSource a second name, TripsLocalDataSource, resolving identically everywhere.
 */
package app.repository

typealias TripsLocalDataSource = LocalDataSource
