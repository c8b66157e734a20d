/*
 * Injects NotificationActionActivity through the Hilt entry point before super.onCreate, so its
 * fields are set before state is restored.
 */
package com.priravik.feature.notification.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        if (this is NotificationActionActivity) injector(this).inject(this)
        super.onCreate(savedInstanceState)
    }
}
