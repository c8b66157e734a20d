/*
 * Shows a full-screen prompt for a trip order that can appear over the lock screen and lets the
 * user confirm they are already out; it also plays a sound and vibrates on each tick from the view
 * model. The view model is built from the order id in the launch intent and pushes the order.
 * handleOrderState then routes it by trip type to showOrderDetails or showOrder, and closes the
 * screen for a null order or any other type. The order observer and the picture-cache attachment
 * are added in onStart and removed in onStop. Companion helpers build the same launch intent,
 * either to start it directly or to wrap it in a PendingIntent.
 */
package com.priravik.priravik.feature.confirm_driver

import android.app.ActivityOptions
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.analytics.GoOutAnalytics
import app.ext.ViewUtils
import app.model.ObjectWithType
import app.model.TripType
import app.notification.DimensionUtils
import app.notification.SnackbarHelper
import app.notification.SoundManager
import app.notification.UiUtils
import account.storage.ImagePriority
import app.order.OrderStatus
import analytics.ScreenInfo
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import androidx.core.app.NotificationManagerCompat
import listeners.UpdateListener
import com.priravik.priravik.feature.main.MainActivityV2
import com.priravik.priravik.struct.CourierTrip
import com.priravik.priravik.ui.widgets.TextAccentButton
import com.priravik.tools.StringExtension
import navigation.LinkClickListener
import app.databinding.ConfirmDriverBinding
import javax.inject.Inject
import kotlin.math.min

class ConfirmDriverActivity : ConfirmDriverBaseActivity(), LinkClickListener, UpdateListener {
    private lateinit var binding: ConfirmDriverBinding
    @Inject
    lateinit var soundManager: SoundManager
    @Inject
    lateinit var analytics: GoOutAnalytics
    @Inject
    lateinit var viewModelFactory: ConfirmDriverViewModelFactory

    /**
     * The order id extra is parsed as a Long, so a missing or non-numeric extra such as "abc"
     * reaches the factory as null. The view model is created lazily, so the intent is read on
     * first access, not at construction.
     */
    private val viewModel: ConfirmDriverViewModel by viewModels {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return viewModelFactory.create(
                    intent?.getStringExtra(EXTRA_ORDER_ID)?.toLongOrNull()
                ) as T
            }
        }
    }

    override fun getSession(): ScreenInfo = ScreenInfo("ConfirmDriverActivity")

    /**
     * This is held in a field because observeForever is not tied to the lifecycle, and onStop must
     * pass this same instance to removeObserver to detach it.
     */
    private val orderObserver = Observer<ObjectWithType?>(::handleOrderState)

    override fun makeSnackbar(message: String?, duration: Int): Snackbar? {
        // If the helper cannot build a snackbar in the container and returns null, the base class
        // builds one instead.
        return SnackbarHelper.make(binding.snackbarContainer, message, duration) ?: super.makeSnackbar(message, duration)

    }

    /**
     * The flags are ORed onto the current ones, so other flags stay set; with IMMERSIVE_STICKY a
     * swipe shows the bars only for a short time. This runs again on focus gain because the system
     * can clear these flags.
     */
    private fun hideSystemUi() {
        window?.decorView?.apply {
            systemUiVisibility = systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * The as? casts give null on a type mismatch, so a wrongly typed order makes showOrderDetails
     * return early and makes showOrder only reset the photo and code views.
     */
    private fun handleOrderState(order: ObjectWithType?) {
        when (order?.type) {
            TripType.COMMON_TRIP -> {
                this.showOrderDetails(runCatching { order as? OrderStatus }.getOrNull())
            }

            TripType.SHORT_JOINT_TRIP -> {
                this.showOrder(runCatching { order as? CourierTrip }.getOrNull())
            }

            else -> {
                finish()
            }
        }
    }

    /**
     * Nothing plays unless the app is in the foreground and notifications are enabled. The call
     * state is checked again before vibrating, and vibration is skipped if the user has turned it
     * off. The waveform alternates off and on as 0 off, 300 on, 300 off, 300 on, 300 off, with
     * repeat -1. That gives two 300 ms pulses over 1200 ms, played once, and any exception from
     * vibrate is swallowed.
     */
    private fun vibrateIfNeeded() {
        val helpers = UiUtils.helpers
        if (helpers.isAppInForeground(this.applicationContext) && NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            val isInCall = helpers.isInCall(this.applicationContext)
            if (!isInCall) {
                soundManager.play(SoundManager.SoundType.DRIVER_WAIT)
            }

            ContextCompat.getSystemService(this, Vibrator::class.java)?.let { vibrator ->
                if (!helpers.isInCall(this.applicationContext)
                    && !DimensionUtils.isVibrationDisabled(this.applicationContext)
                ) {
                    runCatching {
                        vibrator.vibrate(
                            VibrationEffect.createWaveform(longArrayOf(0, 300, 300, 300, 300), -1)
                        )
                    }
                }
            }
        }
    }

    private fun showOrder(order: CourierTrip?) {
        if (order != null) {
            // The plate image may not be cached yet, in which case getBitmap may give no bitmap
            // and the title is built without it.
            val photo = order.performer?.vehicle?.plate?.imageUrl

            val title = order.buildTitle(this, pictureCache.getBitmap(photo, ImagePriority.PRIMARY))

            binding.title.text = title
            binding.title.contentDescription = title
        }

        // These run even for a null order, so a trip of this type always shows the placeholder and
        // never shows the code block.
        ViewUtils.hide(binding.driverPhoto)
        ViewUtils.show(binding.driverPhotoPlaceholder)
        ViewUtils.setVisible(binding.codeLayout.root, false)
    }

    private fun showOrderDetails(order: OrderStatus?) {
        if (order == null) {
            return
        }

        // When there is no plate URL, an empty URL is passed to the cache.
        val plate = order.plate?.imageUrl ?: ""
        val titleText = order.buildStatusIAmOutText(
            this,
            pictureCache.getBitmap(plate, ImagePriority.PRIMARY)
        )
        binding.title.setText(titleText, TextView.BufferType.SPANNABLE)
        // The description is rebuilt with no bitmap so that screen readers get only the text.
        binding.title.contentDescription = order.buildStatusIAmOutText(this, null)

        order.additionalInfoIAmOut?.let {
            ViewUtils.show(binding.additionalInfo)
            // The extra info is HTML and is rendered as styled text.
            binding.additionalInfo.text = StringExtension.fromHtml(it)
        }

        // A blank or missing URL goes straight to the placeholder. Otherwise the TEMP cache lookup
        // may miss, and the placeholder stays until a later redraw.
        if (order.driverPhoto?.url.isNullOrBlank()) {
            ViewUtils.hide(binding.driverPhoto)
            ViewUtils.show(binding.driverPhotoPlaceholder)
        } else {
            val bitmap = pictureCache.getBitmap(order.driverPhoto?.url, ImagePriority.TEMP)

            if (bitmap != null) {
                binding.driverPhoto.setImageBitmap(bitmap)
                ViewUtils.show(binding.driverPhoto)
                ViewUtils.hide(binding.driverPhotoPlaceholder)
            } else {
                ViewUtils.hide(binding.driverPhoto)
                ViewUtils.show(binding.driverPhotoPlaceholder)
            }
        }

        val confirmationCode = order.confirmationCode?.code

        // The code block is shown only for a non-blank code.
        ViewUtils.setVisible(binding.codeLayout.root, !confirmationCode.isNullOrBlank())

        // The number of boxes follows the code length but is capped at 6: a code like "12345678"
        // gives 6 boxes, "1234" gives 4, and no code gives 0.
        binding.codeLayout.otpView.itemCount = min(order.confirmationCode?.code?.length ?: 0, 6)
        binding.codeLayout.otpView.setText(order.confirmationCode?.code)
        binding.codeLayout.codeHint.setText(order.confirmationCode?.hint)
    }

    private fun setupButtons() {
        UiUtils.helpers.prepareView(binding.driverPhotoPlaceholder)

        // The section index is ignored, so a click on any section logs the event and sends the
        // confirmation with the localized text.
        binding.bConfirm.setCallbacks(object : TextAccentButton.OnSectionClickListener {
            override fun onSectionClick(section: Int) {
                analytics.logBGoOut()
                viewModel.confirm(getString(R.string.IamAlreadyOut))
            }
        })
    }

    fun onConnectionChanged(isConnected: Boolean) {

        // Cancelling first stops an older fade from finishing after a quick connect or disconnect
        // toggle and leaving the wrong alpha.
        binding.bConfirm.animate().cancel()
        if (isConnected) {
            binding.bConfirm.isClickable = true
            binding.bConfirm.isFocusable = true
            binding.bConfirm.animate()
                .alpha(1f)
                .setDuration(this.resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                .start()
        } else {
            // While offline the button is dimmed to half alpha and does not accept clicks or
            // focus.
            binding.bConfirm.isClickable = false
            binding.bConfirm.isFocusable = false
            binding.bConfirm.animate()
                .alpha(0.5f)
                .setDuration(this.resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                .start()
        }
    }

    override fun onBackPressed() {
        // Opened from a notification over the lock screen: going back leads to the main screen.
        if (isTaskRoot) startActivity(Intent(this, MainActivityV2::class.java))
        // The screen closes in both cases; the main screen is opened first only when nothing else
        // is below it in the task.
        finish()
    }

    /** This screen does not follow the auth/socket refresh of the other screens. */
    override val isEnabled: Boolean
        get() = false

    /** The driver's photo arrived in the picture cache: the order is shown again with it. */
    override fun onUpdate() {
        viewModel.order.value?.let(::handleOrderState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before the content view is set, and these lock-screen
        // settings are applied before the base onCreate runs.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // With these calls the activity shows over the lock screen, turns the screen on, and asks
        // the system to dismiss the keyguard.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        (this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).requestDismissKeyguard(
            this,
            null
        )

        hideSystemUi()

        super.onCreate(savedInstanceState)

        binding = ConfirmDriverBinding.inflate(layoutInflater)

        // If the content cannot be set, the method returns before the buttons and observers below
        // are set up.
        if (!setContentViewSafely(binding.root)) {
            return
        }
        setupButtons()
        analytics.captureOrderId(intent)

        // Any error emission closes the screen.
        viewModel.error.observe(this) {
            finish()
        }
        viewModel.done.observe(this) {
            showSnack(getString(R.string.ProgramErrorMsg))
        }
        viewModel.loading.observe(this) {
            // INVISIBLE keeps the layout space, so swapping the button and the spinner does not
            // shift other views.
            binding.bConfirm.visibility = if (it) View.INVISIBLE else View.VISIBLE
            binding.loading.visibility = if (it) View.VISIBLE else View.INVISIBLE
        }
        // Each tick runs another round of sound and vibration checks.
        viewModel.tick.observe(this) {
            vibrateIfNeeded()
        }
    }

    override fun onDestroy() {
        // The sound is stopped first so that it does not outlive the screen.
        soundManager.stop()
        val helpers = UiUtils.helpers
        // When an activity of another package is on top, open the main screen
        if (
            helpers.isAppInForeground(applicationContext) &&
            !helpers.isDeviceLocked(applicationContext)) {
            val topActivityClass =
                helpers.getTopActivityClass(applicationContext, true)
            // An empty class name skips the redirect. Only a top activity whose class name lacks
            // the app's package prefix opens the main screen.
            if (topActivityClass.isNotEmpty() &&
                !topActivityClass.contains("com.priravik.priravik")
            ) {
                startActivity(Intent(this, MainActivityV2::class.java))
            }
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        analytics.logWGoOut()
        pictureCache.attach(this)
        // This is paired with the removal in onStop, so updates arrive only while the screen is
        // visible.
        viewModel.order.observeForever(orderObserver)
    }

    override fun onStop() {
        viewModel.order.removeObserver(orderObserver)
        pictureCache.detach(this)
        super.onStop()
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUi()
        }
    }

    fun onRetryClick() {
        viewModel.refreshOrder()
    }

    companion object {
        private const val EXTRA_ORDER_ID = "extraOrderId"

        /** Opens the screen for the order [orderId] (see [start2]). */
        fun start(context: Context, orderId: String?) = start2(context, orderId)

        /**
         * The intent matches the one built by start2. The request code is the order id's hash
         * code, so each order gets its own PendingIntent, and a null id uses 0.
         * FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent.
         */
        fun createPendingIntent(context: Context, orderId: String?): PendingIntent? {
            val intent = Intent(context, ConfirmDriverActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
                .putExtra(EXTRA_ORDER_ID, orderId)
            val requestCode = orderId?.hashCode() ?: 0
            val options =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ActivityOptions.makeBasic()
                        .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                        .toBundle()
                } else {
                    null
                }
            return PendingIntent.getActivity(
                context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE, options
            )
        }

        fun startActivitySafely(context: Context, intent: Intent) {
            // During a call nothing is started, and any exception from starting the activity is
            // swallowed.
            if (UiUtils.helpers.isInCall(context)) return
            runCatching {
                ContextCompat.startActivity(context, intent, null)
            }
        }

        fun start2(context: Context, orderId: String?) {
            // REORDER_TO_FRONT brings an existing instance of this activity forward instead of
            // stacking a new one.
            val newIntent = Intent(context, ConfirmDriverActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
                .putExtra(EXTRA_ORDER_ID, orderId)
            startActivitySafely(context, newIntent)
        }
    }
}
