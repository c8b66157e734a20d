package com.priravik.priravik.feature.splash

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import app.analytics.PermissionAnalytics
import app.databinding.ActivitySplashBinding
import app.model.LogoStyle
import app.prefs.AppPreferences
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.priravik.priravik.feature.core.Presenter
import com.priravik.priravik.feature.login.LoginActivity
import com.priravik.priravik.feature.main.MainActivityV2
import com.priravik.priravik.feature.permission.PermissionItem
import debug.DebugFlags
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The launcher: shows the splash (and a partner logo when the session has one), keeps the install
 * referrer, then leads to the permission wizard while permissions are missing, and on to the main
 * screen with a session or to the login without one.
 */
class SplashScreen : SplashScreenBase(), SplashView2 {

    @Inject
    lateinit var prefs4: AppPreferences

    @Inject
    lateinit var splashPresenter: SplashView

    @Inject
    lateinit var splashScreenAnalytics: PermissionAnalytics

    lateinit var binding: ActivitySplashBinding

    /** True while the loader is shown or fading in. */
    var loaderShown = false

    /** True while the logo animation runs; the exit then waits in [deferredAction]. */
    var animationDeferred = false

    var deferredAction: (() -> Unit)? = null

    /** When the splash started showing (restarted once the logo has appeared). */
    var startTime = 0L

    var permissionsToRequest: List<PermissionItem> = emptyList()

    val settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onPermissionsResult)

    private var leaving = false

    /** True when the presenter moves to the login: the splash closes once the login covers it. */
    private var toLogin = false

    override val isNavBarShadowEnabled: Boolean
        get() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startTime = System.currentTimeMillis()
        setNotifyOnStart(false)

        @Suppress("UNCHECKED_CAST")
        (splashPresenter as? Presenter<SplashView2>)?.attach(this, this)
        splashScreenAnalytics.trackIntent(intent)

        binding = ActivitySplashBinding.inflate(layoutInflater)
        if (!setContentViewSafely(binding.root)) return

        // An open_login_if_needed launch without a session goes straight to the login: the
        // presenter moves there while the splash is active.
        if (splashPresenter.handleIntent(intent)) {
            toLogin = true
            return
        }

        binding.content.setImageResource(splashPresenter.getState())
        val footerPadding = Rect(
            binding.footer.paddingLeft, binding.footer.paddingTop,
            binding.footer.paddingRight, binding.footer.paddingBottom
        )
        ViewCompat.setOnApplyWindowInsetsListener(binding.footer) { view, insets ->
            BottomInsetsListener(view, insets, footerPadding)
        }

        splashPresenter.loadBanner { pair -> showBanner(pair) }
        saveInstallReferrer()
        showLoaderLater()

        val duration = if (splashPresenter.isSplashVisible()) SPLASH_DURATION else 0L
        launch(ExitSplashExceptionHandler(CoroutineExceptionHandler)) {
            splashPresenter.whenDone {
                coroutineScope {
                    exitSplashCoroutine(duration, System.currentTimeMillis() - startTime, this@SplashScreen) {
                        leaveSplash()
                    }
                }
            }
        }
    }

    private fun showBanner(pair: Pair<Bitmap?, LogoStyle?>) {
        if (!isAlive) return
        val bitmap = pair.first ?: return
        binding.logo.setImageBitmap(bitmap)
        // The splash background turns to the banner's edge colour, so the banner blends in.
        val bgColor = Ref.IntRef().also { it.element = bitmap.getPixel(0, 0) }
        ValueAnimator.ofArgb(Color.WHITE, bgColor.element).apply {
            duration = 250
            addUpdateListener { binding.root.setBackgroundColor(it.animatedValue as Int) }
            addListener(SplashScreenAnimatorListener(this@SplashScreen, bgColor))
            start()
        }
        if (pair.second == null) {
            binding.logoContainer.alpha = 1f
        } else {
            binding.root.addOnLayoutChangeListener(SplashLayoutChangeListener(pair, this))
            binding.root.requestLayout()
        }
    }

    private fun showLoaderLater() {
        binding.loader.postDelayed({
            if (!isAlive || leaving) return@postDelayed
            loaderShown = true
            binding.loader.animate()
                .alpha(1f)
                .setDuration(300)
                .setListener(null)
                .start()
        }, LOADER_DELAY)
    }

    private fun hideSplashLoader(): Unit = with(binding.loader) {
        animate().cancel()
        if (loaderShown) {
            animate().alpha(0f).setDuration(150).setListener(CancelResetAnimatorListener(this@SplashScreen)).start()
        }
    }

    private fun saveInstallReferrer() {
        if (prefs4.installReferrerSent) return
        val client = runCatching { InstallReferrerClient.newBuilder(this).build() }.getOrNull() ?: return
        runCatching {
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    val details = if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        runCatching { client.installReferrer }.getOrNull()
                    } else null
                    splashPresenter.handleInstallReferrer(responseCode, details)
                    prefs4.installReferrerSent = true
                    runCatching { client.endConnection() }
                }

                override fun onInstallReferrerServiceDisconnected() {}
            })
        }
    }

    /** Called once the splash has shown long enough (and any logo animation has ended). */
    private fun leaveSplash() {
        if (leaving || !isAlive) return
        leaving = true
        hideSplashLoader()
        val skipPermissions = debugManager.read(DebugFlags.DisableSplashPermission) == true
        permissionsToRequest = if (skipPermissions) emptyList()
        else PermissionWizardFactory().permissionsToRequest(this)
        if (permissionsToRequest.isNotEmpty()) {
            splashScreenAnalytics.trackPermissionOpen()
            PermissionLauncherAction(this).invoke()
        } else {
            openNextScreen()
        }
    }

    override fun onStop() {
        super.onStop()
        if (toLogin && !isFinishing) finish()
    }

    private fun onPermissionsResult(result: ActivityResult) {
        permissionsToRequest.forEach {
            splashScreenAnalytics.trackPermissionResult(this, it.permission(), it.isGranted(this), SCREEN_NAME)
        }
        openNextScreen()
    }

    private fun openNextScreen() {
        if (!isAlive) return
        splashPresenter.onSplashFinished()
        val next = if (splashPresenter.hasSession()) {
            Intent(this, MainActivityV2::class.java).also { main ->
                // The launcher's extras and data (notification clicks, pinned shortcuts) go on to
                // the main screen.
                intent?.extras?.let { main.putExtras(it) }
                main.data = intent?.data
            }
        } else {
            // Nothing is left below the login: it leads on to the next screen itself.
            LoginActivity.createIntent(this, redirectToActivity = true)
        }
        startActivity(next)
        finish()
    }

    private companion object {
        const val SPLASH_DURATION = 1500L
        const val LOADER_DELAY = 1000L
        const val SCREEN_NAME = "SplashScreen"
    }
}
