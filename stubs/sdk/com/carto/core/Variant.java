// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.core;

/** A small tagged value, as vector elements keep in their meta data. */
public class Variant {
    private final Object value;
    public Variant() { value = null; }
    public Variant(String value) { this.value = value; }
    public Variant(boolean value) { this.value = value; }
    public Variant(long value) { this.value = value; }
    public Variant(double value) { this.value = value; }
    public boolean isNull() { return value == null; }
    public String getString() { return value == null ? "" : value.toString(); }
    public long getLong() {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) try { return Long.parseLong((String) value); } catch (NumberFormatException e) { return 0; }
        return 0;
    }
    public double getDouble() {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) try { return Double.parseDouble((String) value); } catch (NumberFormatException e) { return 0; }
        return 0;
    }
    @Override public boolean equals(Object o) { return o instanceof Variant && java.util.Objects.equals(((Variant) o).value, value); }
    @Override public int hashCode() { return value == null ? 0 : value.hashCode(); }
    @Override public String toString() { return getString(); }
}
