/*
 * Runs the app's session client through AppHarness against the harness's server. The tests cover
 * host choice from remote config with a ping to find a live host, sign-in that ends with a Hello
 * carrying the socket address, a refused confirmation code and an analytics upload. hosts()
 * rewrites the remote config host list and the debug flags. forgetHosts resets remote config after
 * each test, so one test's hosts never reach the next.
 */
package app.interactor

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import debug.DebugFlags
import debug.DebugManager
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppHarness

/** The app's client, as the application's component builds it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiServerTest {
    /**
     * The rule builds the app and its server for each test; server reads it through the rule on
     * every access.
     */
    @get:Rule val harness = AppHarness()
    private val server get() = harness.server

    @After
    fun forgetHosts() {
        FirebaseRemoteConfig.getInstance().reset()
    }

    /** The host list as the remote config brings it, instead of the debug host; the stand-in speaks plain http. */
    private fun hosts(vararg hosts: String) {
        // For example, hosts("a", "b") gives the config value {"groups":[{"hosts":["a","b"]}]}.
        val list = hosts.joinToString(",") { "\"$it\"" }
        FirebaseRemoteConfig.getInstance().setValues(mapOf("hosts" to """{"groups":[{"hosts":[$list]}]}"""))
        DebugManager(harness.app).run {
            // Switching off the debug host makes the client use the remote config list; ForceHttp
            // matches a server that speaks plain http.
            write(DebugFlags.UseDebugHost, false)
            write(DebugFlags.ForceHttp, true)
            write(DebugFlags.HTTPS_PING, true)
        }
    }

    /**
     * Binds a free port, notes it and closes the socket when use returns, so nothing listens at
     * the URL returned.
     */
    private fun unreachableHost() = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }

    @Test
    fun anUnreachableHostFailsTheCallAndTheNextCallFindsTheServerByPing() = runBlocking {
        val phone = "+79990000002"
        hosts(unreachableHost())
        // With only the closed port listed, the request fails instead of reaching any server.
        assertTrue(runCatching { harness.session.sendPhoneCode(null, phone, null, true, false, null) }.isFailure)

        // The closed port stays first in the list, so the client has to look past it to reach the
        // server.
        hosts(unreachableHost(), server.url)
        harness.session.sendPhoneCode(null, phone, null, true, false, null)

        val actions = server.actionsServed()
        // Ping must come before the code request. A missing Ping gives -1 and a missing request
        // gives an empty range, and either fails the check.
        assertTrue(actions.toString(), actions.indexOf("Ping") in 0 until actions.indexOf("RequestConfirmationCode"))
        assertNotNull(server.confirmationCode(phone))
    }

    @Test
    fun helloAfterTheSettingsGivesTheSocketAddressAndTheAppConnects() {
        val phone = "+79990000003"
        harness.signIn(phone)

        val actions = server.actionsServed()
        // lastIndexOf points at the final Hello, which must come after GetLocationConfig.
        assertTrue(actions.toString(), actions.indexOf("GetLocationConfig") in 0 until actions.lastIndexOf("Hello"))
        assertEquals(server.webSocketUrl, harness.session.getTrackingData()?.clientLocation?.url)
        harness.idleUntil { server.openSockets(phone) == 1 }
    }

    @Test
    fun aWrongCodeIsRefusedWithTheServersMessageAndTheRightOneStillSignsIn() = runBlocking {
        val phone = "79990000004"
        val session = harness.session
        val sent = session.sendPhoneCode(null, phone, null, true, false, null)!!
        val user = session.getAccount().apply { this.phone = phone; authKey = sent.token }
        // Adds one and wraps within four digits: 9999 becomes 0, which "%04d" formats as "0000".
        val wrong = (server.confirmationCode(phone).toInt() + 1) % 10000

        val refused = session.confirmAuth(user, sent.channel, null, "%04d".format(wrong))
        assertFalse(refused.success)
        assertEquals("Wrong code", refused.message)
        // A refused code must leave the session signed out.
        assertFalse(session.isLoggedIn())

        // The same channel and token still accept the right code.
        assertTrue(session.confirmAuth(user, sent.channel, null, server.confirmationCode(phone)).success)
    }

    @Test
    fun anEventReachesTheAnalyticsUploadAtTheAddressFromThePing() {
        hosts(server.url)
        // A one-second send interval makes the upload due soon enough for idleUntil to see it.
        FirebaseRemoteConfig.getInstance().setValues(mapOf("analyticsTransferSettings" to """{"sendIntervalSec":1}"""))
        harness.signIn("+79990000006")

        // the sign-in reports the user to analytics; the tracker stores it and uploads it
        harness.idleUntil { "USER_INFO" in server.analyticsEvents() }
    }
}
