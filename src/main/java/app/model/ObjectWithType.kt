/*
 * Abstract base for records typed by the JSON "Type" field; subclasses supply id, status and
 * timing values.
 */
package app.model

import com.google.gson.annotations.SerializedName

abstract class ObjectWithType(@SerializedName("Type") private val rawType : TripType?) {
    /**
     * Falls back to UNKNOWN when the type was absent or null.
     */
    val type : TripType
        get() {
            return rawType ?: TripType.UNKNOWN
        }

    abstract val id : Long
    abstract var label : String?
    abstract val isCompleted : Boolean
    abstract val isCancelled : Boolean
    abstract val timestamp : Long
    abstract val distance : Long
    abstract val updatedAt : Long
}
