/*
 * Trip kinds with integer codes; UNKNOWN takes -1.
 */
package app.model

enum class TripType(val value: Int) {
    UNKNOWN(-1),
    COMMON_TRIP(0),
    SHORT_JOINT_TRIP(1);
}
