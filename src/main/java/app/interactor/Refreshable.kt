/*
 * Offers an optional refresh hook whose default body does nothing.
 */
package app.interactor

interface Refreshable {
    fun refresh() {}
}
