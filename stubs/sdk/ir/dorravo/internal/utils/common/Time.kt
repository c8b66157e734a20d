// Stand-in for the Metrix SDK (ir.metrix:metrix, vendored here as ir.dorravo): time helpers.
package ir.dorravo.internal.utils.common

fun nowMillis(): Long = System.currentTimeMillis()
