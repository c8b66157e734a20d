package config

import com.priravik.priravik.PriravikApplication

/**
 * App-wide configuration read from the build ([AppBuildConfiguration]): identity, store,
 * fallback API hosts and switches. One instance per process.
 */
class AppConfig private constructor(private val build: AppBuildConfiguration) {

    companion object {
        @Volatile
        private var current: AppConfig? = null

        @get:JvmName("instanceValue")
        @JvmStatic
        val instance: AppConfig
            get() = current ?: synchronized(this) {
                current ?: AppConfig(AppBuildConfiguration(PriravikApplication.context)).also { current = it }
            }

        @JvmStatic
        fun getInstance(): AppConfig = instance

        @JvmStatic
        fun instance(): AppConfig = instance

        @JvmStatic
        fun get(): AppConfig = instance

        @JvmStatic
        val config: AppConfig
            get() = instance

        /** Sets the configuration from the application's own build facts. */
        @JvmStatic
        fun init(build: AppBuildConfiguration) {
            current = AppConfig(build)
        }
    }

    @JvmName("self") fun get(): AppConfig = this

    val packageName: String get() = build.packageName
    val applicationId: String get() = build.packageName
    val versionName: String get() = build.versionName
    val versionCode: Int get() = build.versionCode
    val buildFlavor: String get() = build.getFlavor()
    val appsFlyerKey: String get() = build.getAppsFlyerKey()

    fun getFlavor(): String = build.getFlavor()
    fun isDebug(): Boolean = build.isDebug()
    fun appId(): String = build.meta("app_id").orEmpty()
    fun scheme(): String = build.meta("scheme") ?: build.getFlavor()
    fun getURLPrefix(): String = scheme()

    /** Where a build installed outside the stores came from, for attribution. */
    fun getOutOfStoreSource(): String = build.meta("out_of_store").orEmpty()

    /** API hosts to try when none is known yet: the `fallback_hosts` setting, comma-separated. */
    val fallbackHosts: List<String>
        get() = build.meta("fallback_hosts")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

    fun isTestServer(): Boolean = build.meta("test_server")?.toBoolean() ?: false

    val deviceSuffix: String get() = build.meta("device_suffix").orEmpty()

    /** Where this build is distributed (store), sent as the "source" header; the flavor by default. */
    val source: String get() = build.meta("source") ?: getFlavor()
    val isLoggingEnabled: Boolean get() = isDebug()
    val isExitEnabled: Boolean get() = build.meta("exit_enabled")?.toBoolean() ?: false
    val isUpdateDisabled: Boolean get() = build.meta("update_disabled")?.toBoolean() ?: false
}
