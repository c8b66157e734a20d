package okhttp3.doh

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Resolves names with [priorityDns] first; a name it gives no address for is asked of each
 * DNS-over-HTTPS server from the provider in turn, the first answer winning.
 */
class PublicDohMultiply(
    private val client: OkHttpClient,
    private val priorityDns: Dns,
) : Dns {

    private var serverProvider: () -> List<DnsServer> = { emptyList() }

    fun setDnsServerProvider(provider: () -> List<DnsServer>) {
        serverProvider = provider
    }

    override fun lookup(hostname: String): List<InetAddress> {
        var failure: Exception? = null
        try {
            priorityDns.lookup(hostname).takeIf { it.isNotEmpty() }?.let { return it }
        } catch (e: UnknownHostException) {
            failure = e
        }
        for (server in serverProvider()) {
            try {
                val addresses = DnsOverHttps.Builder().client(client).url(server.url).build().lookup(hostname)
                if (addresses.isNotEmpty()) return addresses
            } catch (e: Exception) {
                failure = e
            }
        }
        throw UnknownHostException("No DNS-over-HTTPS answer for $hostname").apply { failure?.let { initCause(it) } }
    }
}
