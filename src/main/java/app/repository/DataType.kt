/*
 * Maps each data category to an Int code, with Unknown using -1.
 */
package app.repository

enum class DataType(val value: Int) {
    Trips(1),
    Favorites(2),
    PushMessages(3),
    Unknown(-1)
}
