package start

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.priravik.priravik.PriravikApplication
import com.priravik.priravik.feature.login.LoginActivity
import com.priravik.priravik.feature.permission.PermissionsWizardActivity
import com.priravik.priravik.feature.splash.SplashScreen
import debug.DebugFlags
import debug.DebugManager
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServer

/**
 * The program's start, as README's start command runs it: the server stand-in on a free port, the
 * application from the manifest, the launcher from its launcher intent, and a picture of the splash
 * in target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    companion object {
        private lateinit var server: StubServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = StubServer().start(0)
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.close()
    }

    private val app get() = RuntimeEnvironment.getApplication() as PriravikApplication

    private fun pointAtServer() {
        DebugManager(app).run {
            write(DebugFlags.UseDebugHost, true)
            write(DebugFlags.CustomHost, server.url)
        }
    }

    private fun launch(): Intent? {
        pointAtServer()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashScreen::class.java, launcher).setup().get()
        picture(splash)
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        return shadowOf(splash).nextStartedActivity
    }

    private fun picture(activity: android.app.Activity) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun launcherShowsTheSplashThenThePermissionWizardWhilePermissionsAreMissing() {
        val next = launch()
        assertEquals(PermissionsWizardActivity::class.java.name, next?.component?.className)
    }

    @Test
    fun withPermissionsAndNoSessionTheSplashLeadsToLogin() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        val next = launch()
        assertEquals(LoginActivity::class.java.name, next?.component?.className)
        assertTrue(app is PriravikApplication)
    }
}
