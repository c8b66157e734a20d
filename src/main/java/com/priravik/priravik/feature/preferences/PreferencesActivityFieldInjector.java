/*
 * Static setters that assign the screen event tracker and the DebugManager straight into the
 * preferences activity's fields, the latter into remoteConfig. These fields need to stay visible
 * to this package.
 */
package com.priravik.priravik.feature.preferences;

import app.analytics.ScreenEventTracker;
import debug.DebugManager;

public final class PreferencesActivityFieldInjector {
    public static void injectAnalytics(PreferencesActivity instance, ScreenEventTracker analytics) {
        instance.preferencesActivityAnalytics = analytics;
    }

    public static void injectRemoteConfig(PreferencesActivity instance, DebugManager debugManager) {
        instance.remoteConfig = debugManager;
    }
}
