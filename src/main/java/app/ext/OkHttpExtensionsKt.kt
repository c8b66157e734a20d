/*
 * Extends OkHttp setup in three independent ways: a network interceptor lets a RequestDecorator
 * edit each outgoing request, a DNS-over-HTTPS server list is read from remote config as a JSON
 * string array, and two logging interceptors are added only when the network-logger debug flag is
 * on.
 */
package app.ext

import com.google.gson.Gson
import com.priravik.priravik.api.RequestDecorator
import usecase.GetObjectFromRemoteConfigUseCase
import debug.DebugFlags
import debug.DebugManager
import app.reflect.TypeCapture
import logging.NetworkLogger
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.doh.DnsServer
import okhttp3.doh.PublicDohMultiply
import okhttp3.logging.HttpLoggingInterceptor

fun OkHttpClient.Builder.addTraceParentInterceptor(traceParentProvider: RequestDecorator): OkHttpClient.Builder = apply {
  addNetworkInterceptor {
    val builder = it.request().newBuilder()
      .also(traceParentProvider::decorate)

    it.proceed(builder.build())
  }
}

fun PublicDohMultiply.setDnsServers(getObjectFromRemoteConfigUseCase: GetObjectFromRemoteConfigUseCase): PublicDohMultiply = this.apply {
  setDnsServerProvider {

    // A missing key or JSON that fails to parse ends in an empty server list rather than an
    // exception.
    val dnsJson = getObjectFromRemoteConfigUseCase("dns_servers") ?: ""
    val gson = Gson()
    val dnsServersString = runCatching {
      val type = object : TypeCapture<List<String>>() {}
      gson.fromJson<List<String>>(dnsJson, type.getType())
    }.getOrNull()

    dnsServersString?.map { it.toHttpUrl() }?.map { DnsServer(it) } ?: listOf<DnsServer>()
  }
}

fun OkHttpClient.Builder.addNetworkLogging(
  networkLogger: NetworkLogger,
  debugManager: DebugManager
) = apply {
  val shouldAddLogger = debugManager.isEnabled(DebugFlags.SHOW_NETWORK_LOGGER)

  // Only a true result adds the interceptors; otherwise the builder is returned unchanged.
  if (shouldAddLogger == true) {
    addNetworkInterceptor(
      HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
    )

    addNetworkInterceptor { chain ->
      networkLogger.intercept(chain)
    }
  }
}
