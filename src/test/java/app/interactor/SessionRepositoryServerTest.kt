package app.interactor

import app.di.SessionInfoFactory
import kotlinx.coroutines.runBlocking
import debug.DebugFlags
import debug.DebugManager
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServer

/** The app's own client, as the application's component builds it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionRepositoryServerTest {
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer().start(0)
        DebugManager(RuntimeEnvironment.getApplication()).run {
            write(DebugFlags.UseDebugHost, true)
            write(DebugFlags.CustomHost, server.url)
        }
    }

    @After
    fun stop() = server.close()

    @Test
    fun sendingThePhoneCodeReachesTheServerOverLoopback() = runBlocking {
        val session = SessionInfoFactory.get(RuntimeEnvironment.getApplication()).sessionRepository()
        session.sendPhoneCode(null, "+79990000001", null, true, false, null)
        assertNotNull(server.confirmationCode("+79990000001"))
    }
}
