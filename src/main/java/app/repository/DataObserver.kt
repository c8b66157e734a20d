/*
 * Listener interface whose single callback receives a DataType value.
 */
package app.repository

interface DataObserver {
    fun onDataChanged(dataType: DataType)
}
