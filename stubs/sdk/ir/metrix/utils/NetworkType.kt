// Stand-in for the Metrix SDK (ir.metrix:metrix, vendored here as ir.metrix): the connection kinds
// the connection stamp reports.
package ir.metrix.utils

abstract class NetworkType(val name: String) {
    class Mobile(
        val dataNetwork: String?,
        val generation: String?,
        val mnc: Int?,
        val mcc: Int?,
        val cid: Int?,
        val lac: Int?
    ) : NetworkType("mobile")

    class Wifi(val bssid: String?) : NetworkType("wifi")

    object NotConnected : NetworkType("not_connected")

    object Unknown : NetworkType("unknown")
}
