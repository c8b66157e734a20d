/*
 * Static setters that assign the preferences and permission analytics straight into the activity's
 * fields. Those fields therefore need to stay visible to this package.
 */
package com.priravik.priravik.feature.permission;

import app.analytics.AccessPermissionTracker;
import app.prefs.AppPreferences;

public final class PermissionsWizardFieldInjector {
    public static void injectPrefs(PermissionsWizardActivity instance, AppPreferences prefs) {
        instance.prefs = prefs;
    }

    public static void injectPermissionAnalytics(PermissionsWizardActivity instance, AccessPermissionTracker permissionAnalytics) {
        instance.permissionAnalytics = permissionAnalytics;
    }
}
