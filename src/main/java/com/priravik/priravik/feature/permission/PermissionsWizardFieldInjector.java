package com.priravik.priravik.feature.permission;

import app.analytics.AccessPermissionTracker;
import app.prefs.AppPreferences;

public final class PermissionsWizardFieldInjector {
    public static void injectPrefs(PermissionsWizardActivity instance, AppPreferences prefs) {
        // Stored in prefs2, not a field named prefs. There is no null check.
        instance.prefs2 = prefs;
    }

    /**
     * Direct field write. Calling it twice keeps the last value.
     */
    public static void injectPermissionAnalytics(PermissionsWizardActivity instance, AccessPermissionTracker permissionAnalytics) {
        instance.permissionAnalytics = permissionAnalytics;
    }
}
