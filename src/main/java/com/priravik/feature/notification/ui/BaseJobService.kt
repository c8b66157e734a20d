/*
 * Injects DeleteNotificationService after super.onCreate, before any job starts.
 */
package com.priravik.feature.notification.ui

import android.app.job.JobService

abstract class BaseJobService : JobService() {
    override fun onCreate() {
        super.onCreate()
        if (this is DeleteNotificationService) injector(this).inject(this)
    }
}
