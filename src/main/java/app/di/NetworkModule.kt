/*
 * Builds the app's HTTP stack. A base OkHttpClient carries tracing, logging and timing
 * interceptors, and two clients derive from it through newBuilder, so the base interceptors run
 * first in each. One is a Ktor HttpClient with a disk cache, DNS over HTTPS, header, location and
 * auth interceptors, and JSON conversion. The other is a lighter "doh" OkHttpClient.
 * CommonInterceptor is shared by both derived clients, and CaptchaManager is wired separately from
 * a remote-config string source.
 */
package app.di

import dagger.Module
import dagger.Provides
import javax.inject.Named

import android.content.Context
import app.ext.addNetworkLogging
import app.ext.addTraceParentInterceptor
import app.ext.setDnsServers
import app.repository.SerializationConfig
import com.priravik.priravik.api.AuthInterceptor
import com.priravik.priravik.api.CommonInterceptor
import com.priravik.priravik.api.FirebasePerformanceInterceptor
import com.priravik.priravik.api.HeadersInterceptor
import com.priravik.priravik.api.LocationInterceptor
import com.priravik.priravik.api.ParamsProvider
import com.priravik.priravik.api.PingHttpsInterceptor
import com.priravik.priravik.api.RemoteConfigDns
import com.priravik.priravik.api.RequestDecorator
import com.priravik.priravik.api.TimingInterceptor
import logging.NetworkLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.ContentType
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import app.captcha.CaptchaManager
import app.captchaconfig.CaptchaConfigSource
import okhttp3.Cache
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.doh.PublicDohMultiply
import app.remoteconfig.GetObjectFromRemoteConfigUseCase
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import app.debug.DebugFlags
import app.debug.DebugManager

@Module
object NetworkModule {
    @Provides
    fun createOkHttpClient(
        traceParentProvider: RequestDecorator,
        networkLogger: NetworkLogger,
        requestLogger: TimingInterceptor,
        firebasePerformanceInterceptor: FirebasePerformanceInterceptor,
        debugManager: DebugManager
    ) : OkHttpClient {
        // Network interceptors see each request as actually sent on a connection, so the timing
        // and performance interceptors measure real network exchanges.
        return OkHttpClient.Builder()
            .addTraceParentInterceptor(traceParentProvider)
            .addNetworkLogging(networkLogger, debugManager)
            .addNetworkInterceptor(requestLogger)
            .addNetworkInterceptor(firebasePerformanceInterceptor)
            .build()
    }

    /**
     * Despite the method name, this returns a CaptchaManager whose configuration is read through
     * CaptchaConfigSource from remote-config strings.
     */
    @Provides
    fun createStringConfigRepository(getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase) : CaptchaManager {
        return CaptchaManager(CaptchaConfigSource(getStringFromRemoteConfigUseCase))
    }

    @Provides
    fun createCommonInterceptor(context: Context) : CommonInterceptor {
        return CommonInterceptor(
            context,
            true,
            true,
        )
    }

    @Provides
    fun createKtorClient(
        context: Context,
        baseOkHttp: OkHttpClient,
        debugManager: DebugManager,
        paramsProvider: ParamsProvider,
        gson: SerializationConfig,
        commonInterceptor: CommonInterceptor,
        pingInterceptor: PingHttpsInterceptor,
        getObjectFromRemoteConfigUseCase: GetObjectFromRemoteConfigUseCase,
        priorityDnsResolver: RemoteConfigDns,
    ): HttpClient = HttpClient(OkHttp) {
        // Turns off Ktor's own redirect handling. The OkHttp settings below disable it in the
        // engine as well, so 3xx responses reach the caller as they are.
        followRedirects = false

        engine {
            // When preconfigured is set, Ktor applies the config block to a newBuilder copy of
            // baseOkHttp, so the base client is not modified.
            preconfigured = baseOkHttp
            config {
                // 10 * 1024 * 1024 = 10,485,760 bytes, a 10 MiB cache in the app's cache
                // directory.
                val cacheSize = 10L * 1024 * 1024
                val cache = Cache(context.cacheDir, cacheSize)

                val baseClient = baseOkHttp.newBuilder()
                    .cache(cache)
                    .build()

                // DoH queries are sent through this cached copy of the base client, with the
                // server list taken from remote config.
                val publicDohMultiply = PublicDohMultiply(baseClient, priorityDnsResolver).setDnsServers(getObjectFromRemoteConfigUseCase)

                // OkHttp turns an empty address list into an UnknownHostException, so a failed
                // lookup still fails the call, just outside the resolver.
                dns(object: Dns {
                    // A failed DoH lookup yields no addresses instead of an exception
                    override fun lookup(hostname: String): List<InetAddress> {
                        return kotlin.runCatching { publicDohMultiply.lookup(hostname) }
                            .getOrElse { emptyList() }
                    }
                })
                readTimeout(10, TimeUnit.SECONDS)

                val enabled = debugManager.isEnabled(DebugFlags.ResponseCache)
                // Comparing with true makes a null result behave like false, which leaves the
                // response cache off. The DoH resolver's own client keeps the cache either way.
                if (enabled == true) {
                    cache(cache)
                }
                followRedirects(false)
                followSslRedirects(false)
                retryOnConnectionFailure(true)
                // These network interceptors are reapplied on every connection attempt, including
                // retries. The two application interceptors below run first, once per call, with
                // ping before common.
                addNetworkInterceptor(HeadersInterceptor(paramsProvider))
                addNetworkInterceptor(LocationInterceptor(paramsProvider))
                addNetworkInterceptor(AuthInterceptor(context))
                addInterceptor(pingInterceptor)
                addInterceptor(commonInterceptor)
            }
        }

        install(ContentNegotiation) {
            register(ContentType.Application.Json, gson.converter)
        }

        // Non-2xx responses are returned rather than thrown, so callers must check the status
        // themselves.
        expectSuccess = false
    }

    @Provides
    @Named("doh")
    fun createDohOkHttpClient(
        baseOkHttp: OkHttpClient,
        commonInterceptor: CommonInterceptor,
        priorityDnsResolver: RemoteConfigDns,
        getObjectFromRemoteConfigUseCase: GetObjectFromRemoteConfigUseCase,
    ): OkHttpClient {
        val publicDohMultiply = PublicDohMultiply(baseOkHttp, priorityDnsResolver).setDnsServers(getObjectFromRemoteConfigUseCase)

        return baseOkHttp.newBuilder()
            .pingInterval(10, TimeUnit.SECONDS)
            .addInterceptor(commonInterceptor)
            .dns(object: Dns {
                override fun lookup(hostname: String): List<InetAddress> {
                    return kotlin.runCatching { publicDohMultiply.lookup(hostname) }
                        .getOrElse { emptyList() }
                }
            })
            .build()
    }
}
