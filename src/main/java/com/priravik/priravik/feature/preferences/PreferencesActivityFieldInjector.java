package com.priravik.priravik.feature.preferences;

import app.analytics.ScreenEventTracker;

public final class PreferencesActivityFieldInjector {
    public static void injectAnalytics(PreferencesActivity instance, ScreenEventTracker analytics) {
        instance.preferencesActivityAnalytics = analytics;
    }
}
