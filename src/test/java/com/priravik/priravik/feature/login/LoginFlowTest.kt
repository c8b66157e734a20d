package com.priravik.priravik.feature.login

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.priravik.priravik.R
import com.priravik.priravik.feature.address_search.AddressSearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    @get:Rule val harness = AppHarness()

    private fun next(activity: Activity): Intent {
        var next: Intent? = null
        harness.idleUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * From the splash's login: phone, send, a wrong code (the server's message shows), the server's
     * code, the name the server asks for; logged in, on to the address search that leads to the main screen.
     */
    @Test
    fun signingInWithPhoneAndCodeLeadsOn() {
        harness.grantPermissions()
        val phone = "+79990000002"
        val login = Robolectric.buildActivity(LoginActivity::class.java,
            LoginActivity.createIntent(harness.app, redirectToActivity = true)).setup().get()
        // The system reports the login as the top activity, as a device does.
        shadowOf(harness.app.getSystemService(ActivityManager::class.java))
            .setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = login.componentName }))
        harness.idleUntil { login.findViewById<View>(R.id.phone) != null }
        login.findViewById<TextView>(R.id.phone).text = phone
        harness.idleUntil { login.findViewById<View>(R.id.get_code).isEnabled }
        login.findViewById<View>(R.id.get_code).performClick()

        harness.idleUntil { login.findViewById<View>(R.id.pv_code) != null && harness.server.confirmationCode(phone) != null }
        val code = harness.server.confirmationCode(phone)!!
        login.findViewById<TextView>(R.id.pv_code).text = code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        harness.idleUntil { "Wrong code" in texts(login.window.decorView) }
        assertFalse(harness.session.isLoggedIn())

        login.findViewById<TextView>(R.id.pv_code).text = code
        harness.idleUntil { login.findViewById<ViewGroup>(R.id.fieldsContainer)?.childCount ?: 0 > 0 }
        login.findViewById<ViewGroup>(R.id.fieldsContainer).getChildAt(0).let { it as TextView }.text = "Anna"
        login.findViewById<View>(R.id.bSave).performClick()
        val next = next(login)
        assertEquals(AddressSearchActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("extraNavigateToMain", false))
        assertTrue(harness.session.isLoggedIn())
        assertEquals("Anna", harness.server.profile(phone)?.get("Name"))
    }
}
