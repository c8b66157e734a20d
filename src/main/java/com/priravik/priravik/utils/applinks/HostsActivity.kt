/*
 * A dialog-only screen, started through start with a list of host addresses. Blank entries are
 * dropped, and an empty list closes the screen at once. Otherwise the dialog lists them, and on
 * confirmation the screen saves the stored hosts with the new ones appended, then finishes.
 * Cancel, or cancelling the dialog, finishes without saving.
 */
package com.priravik.priravik.utils.applinks

import analytics.ScreenInfo
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseActivity
import kotlinx.coroutines.launch

/**
 * Shown for an ADD_HOST push: lists the server addresses it carries and, when confirmed, adds
 * them to the stored host list. Closing it keeps the list as it was.
 */
class HostsActivity : BaseActivity() {

    override fun getAnalyticsScreen(): ScreenInfo = ScreenInfo("HostsActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val hosts = intent?.getStringArrayListExtra(EXTRA_HOSTS).orEmpty().filter { it.isNotBlank() }
        if (hosts.isEmpty()) {
            finish()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.hosts_add_title)
            .setItems(hosts.toTypedArray(), null)
            .setPositiveButton(R.string.hosts_add) { _, _ -> addHosts(hosts) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    private fun addHosts(hosts: List<String>) {
        launch {
            // The new hosts follow the stored ones; finish runs after saveHosts returns, inside
            // the coroutine.
            hostManager.saveHosts(mPrefs.hosts + hosts)
            finish()
        }
    }

    companion object {
        private const val EXTRA_HOSTS = "extraHosts"

        fun start(context: Context, hosts: List<String>, newTask: Boolean) {
            val intent = Intent(context, HostsActivity::class.java)
                .putStringArrayListExtra(EXTRA_HOSTS, ArrayList(hosts))
            // Starting an activity from a context that is not an activity needs a new task.
            if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
