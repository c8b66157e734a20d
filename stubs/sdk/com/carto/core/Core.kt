// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map model's
// state and arithmetic without a renderer.
package com.carto.core

/** A map position in the map projection's units (or WGS84 lon/lat when converted). */
class MapPos @JvmOverloads constructor(private val x: Double = 0.0, private val y: Double = 0.0, private val z: Double = 0.0) {
    fun getX(): Double = x
    fun getY(): Double = y
    fun getZ(): Double = z
    override fun equals(other: Any?): Boolean = other is MapPos && other.x == x && other.y == y && other.z == z
    override fun hashCode(): Int = (x.hashCode() * 31 + y.hashCode()) * 31 + z.hashCode()
    override fun toString(): String = "MapPos(x=$x, y=$y, z=$z)"
}

class MapVec @JvmOverloads constructor(private val x: Double = 0.0, private val y: Double = 0.0, private val z: Double = 0.0) {
    fun getX(): Double = x
    fun getY(): Double = y
    fun getZ(): Double = z
}

class MapRange(private val min: Float, private val max: Float) {
    fun getMin(): Float = min
    fun getMax(): Float = max
    fun inside(value: Float): Boolean = value in min..max
}

class MapBounds @JvmOverloads constructor(private val min: MapPos = MapPos(), private val max: MapPos = MapPos()) {
    fun getMin(): MapPos = min
    fun getMax(): MapPos = max
    fun getCenter(): MapPos = MapPos((min.getX() + max.getX()) / 2, (min.getY() + max.getY()) / 2, (min.getZ() + max.getZ()) / 2)
    fun getDelta(): MapVec = MapVec(max.getX() - min.getX(), max.getY() - min.getY(), max.getZ() - min.getZ())
    fun contains(pos: MapPos): Boolean =
        pos.getX() in min.getX()..max.getX() && pos.getY() in min.getY()..max.getY()
}

class ScreenPos @JvmOverloads constructor(private val x: Float = 0f, private val y: Float = 0f) {
    fun getX(): Float = x
    fun getY(): Float = y
}

class ScreenBounds @JvmOverloads constructor(private val min: ScreenPos = ScreenPos(), private val max: ScreenPos = ScreenPos()) {
    fun getMin(): ScreenPos = min
    fun getMax(): ScreenPos = max
    fun getWidth(): Float = max.getX() - min.getX()
    fun getHeight(): Float = max.getY() - min.getY()
}

class MapPosVector() {
    private val items = ArrayList<MapPos>()
    constructor(size: Long) : this() { repeat(size.toInt()) { items.add(MapPos()) } }
    fun size(): Long = items.size.toLong()
    fun isEmpty(): Boolean = items.isEmpty()
    fun add(pos: MapPos) { items.add(pos) }
    fun get(index: Int): MapPos = items[index]
    fun set(index: Int, pos: MapPos) { items[index] = pos }
    fun clear() = items.clear()
    fun capacity(): Long = items.size.toLong()
}

enum class VariantType { VARIANT_TYPE_NULL, VARIANT_TYPE_STRING, VARIANT_TYPE_BOOL, VARIANT_TYPE_INTEGER, VARIANT_TYPE_DOUBLE }

/** A small tagged value, as vector elements keep in their meta data. */
class Variant private constructor(private val value: Any?, private val type: VariantType) {
    constructor() : this(null, VariantType.VARIANT_TYPE_NULL)
    constructor(value: String) : this(value, VariantType.VARIANT_TYPE_STRING)
    constructor(value: Boolean) : this(value, VariantType.VARIANT_TYPE_BOOL)
    constructor(value: Long) : this(value, VariantType.VARIANT_TYPE_INTEGER)
    constructor(value: Double) : this(value, VariantType.VARIANT_TYPE_DOUBLE)
    fun getType(): VariantType = type
    fun getString(): String = value?.toString() ?: ""
    fun getBool(): Boolean = value as? Boolean ?: false
    fun getLong(): Long = when (value) { is Number -> value.toLong(); is String -> value.toLongOrNull() ?: 0L; else -> 0L }
    fun getDouble(): Double = when (value) { is Number -> value.toDouble(); is String -> value.toDoubleOrNull() ?: 0.0; else -> 0.0 }
    override fun toString(): String = getString()
    override fun equals(other: Any?): Boolean = other is Variant && other.value == value
    override fun hashCode(): Int = value?.hashCode() ?: 0
}
