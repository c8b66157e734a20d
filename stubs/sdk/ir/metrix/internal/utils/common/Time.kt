// Stand-in for the Metrix SDK (ir.metrix:metrix, vendored here as ir.metrix): time helpers.
package ir.metrix.internal.utils.common

fun nowMillis(): Long = System.currentTimeMillis()
