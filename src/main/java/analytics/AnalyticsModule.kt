/*
 * Builds the analytics objects for the app-wide component. Six providers each add one sink to a
 * multibound set, and provideAnalytics hands that set, with four processors, to a single
 * CompositeAnalytics; that is what AnalyticsSink itself resolves to. AnalyticsTracker is a
 * singleton, so SessionAnalytics shares the instance every other injection point gets.
 */
package analytics

import account.storage.UserPreferencesCache
import android.content.Context
import app.analytics.AnalyticsConfigSource
import app.location.LocationCenter
import app.tracking.AnalyticsTracker
import cache.MemoryCache
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import debug.DebugManager
import javax.inject.Singleton

/**
 * The analytics graph: every sink goes into one set, and the AnalyticsSink the trackers get is the
 * CompositeAnalytics over that set with its four processors, in their order.
 */
@Module
@InstallIn(SingletonComponent::class)
object AnalyticsModule {

    @Provides
    @Singleton
    fun provideAnalyticsTracker(context: Context, configSource: AnalyticsConfigSource): AnalyticsTracker =
        AnalyticsTracker(context, configSource)

    @Provides
    @Singleton
    fun provideLoginTracker(): LoginTracker = LoginTracker()

    /**
     * IntoSet adds the sink to Set<AnalyticsSink> instead of binding AnalyticsSink itself, so it
     * does not clash with provideAnalytics.
     */
    @Provides
    @IntoSet
    fun provideFirebaseSink(
        context: Context,
        debugManager: DebugManager,
        userPreferencesCache: UserPreferencesCache,
    ): AnalyticsSink = FirebaseAnalyticsTracker(context, debugManager, userPreferencesCache)

    @Provides
    @IntoSet
    fun provideAppsFlyerSink(context: Context, debugManager: DebugManager): AnalyticsSink =
        AppsFlyerAnalytics(context, debugManager)

    @Provides
    @IntoSet
    fun provideCrashlyticsSink(): AnalyticsSink = CrashlyticsAnalytics()

    @Provides
    @IntoSet
    fun provideMetrixSink(context: Context): AnalyticsSink = MetrixEventTracker(context)

    @Provides
    @IntoSet
    fun provideDebugSink(context: Context, debugManager: DebugManager): AnalyticsSink =
        DebugAnalyticsTracker(context, debugManager)

    @Provides
    @IntoSet
    fun provideSessionSink(
        context: Context,
        debugManager: DebugManager,
        locationCenter: LocationCenter,
        userPreferencesCache: UserPreferencesCache,
        tracker: AnalyticsTracker,
    ): AnalyticsSink = SessionAnalytics(context, debugManager, locationCenter, userPreferencesCache, tracker)

    /**
     * JvmSuppressWildcards is needed because Kotlin would otherwise expose the parameter as Set<?
     * extends AnalyticsSink>. That would not match the Set<AnalyticsSink> Dagger builds from the
     * IntoSet providers. As a singleton, this provider reads the set once, and the composite keeps
     * the sinks created then.
     */
    @Provides
    @Singleton
    fun provideAnalytics(
        sinks: Set<@JvmSuppressWildcards AnalyticsSink>,
        memoryCache: MemoryCache,
        userPreferencesCache: UserPreferencesCache,
    ): AnalyticsSink = CompositeAnalytics(
        sinks,
        EventNameSanitizer(),
        EventEnricher(memoryCache, userPreferencesCache),
        OrderEventHandler(),
        ParamsFilter(listOf("REVENUE", "CURRENCY")),
    )
}
