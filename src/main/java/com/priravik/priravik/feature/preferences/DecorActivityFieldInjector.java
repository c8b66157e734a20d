/*
 * Static setters that write the app icon manager, icon analytics and preferences directly into the
 * decor activity's fields. Those fields must therefore remain visible to this package.
 */
package com.priravik.priravik.feature.preferences;

import app.analytics.AppIconListener;
import app.prefs.AppPreferences;

public final class DecorActivityFieldInjector {
    public static void injectAppIconManager(DecorActivity instance, AppIconManager appIconManager) {
        instance.appIconManager = appIconManager;
    }

    public static void injectAppIconAnalytics(DecorActivity instance, AppIconListener appIconAnalytics) {
        instance.appIconAnalytics = appIconAnalytics;
    }

    public static void injectPrefs(DecorActivity instance, AppPreferences prefs) {
        instance.prefs = prefs;
    }
}
