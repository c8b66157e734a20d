/*
 * Receives menu badge updates; only the count callback must be implemented.
 */
package app.interactor

interface MenuListener {
    fun onTypeChanged(type: String, count: Int?) {}

    fun onCountChanged(count: Int?)
}
