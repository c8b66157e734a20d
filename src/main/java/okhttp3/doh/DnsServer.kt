package okhttp3.doh

import okhttp3.HttpUrl

/** A DNS-over-HTTPS endpoint. */
data class DnsServer(val url: HttpUrl)
