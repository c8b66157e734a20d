package com.priravik.priravik.feature.preferences;

import app.analytics.ScreenEventTracker;

public final class PreferencesActivityFieldInjector {
    /**
     * Stored in analytics2 with no null check. The last call wins.
     */
    public static void injectAnalytics(PreferencesActivity instance, ScreenEventTracker analytics) {
        instance.analytics2 = analytics;
    }
}
