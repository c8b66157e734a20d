/*
 * Walks the user through the permissions passed in the launching intent, one step per permission
 * that was not yet granted, and finishes with RESULT_CANCELED if none were pending at start or
 * RESULT_OK once no later ungranted step remains. Each step runs showPermission, then
 * bindStepContent and fillCurrentPanel for the text and slide animation, then bindButton, whose
 * click either requests the runtime permission or opens a settings screen. Results return through
 * onPermissionsResult and onSettingsResult, which call advance. All of these share currentIndex
 * into pendingPermissions, and a per-permission counter in prefs chooses between first, retry and
 * denied wording.
 */
package com.priravik.priravik.feature.permission

import analytics.ScreenInfo
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.priravik.base.R
import app.databinding.PermissionPanelBinding
import app.databinding.PermissionsWizardBinding
import app.prefs.AppPreferences
import com.priravik.priravik.ui.widgets.TextAccentButton
import extensions.setVisible
import javax.inject.Inject
import kotlinx.coroutines.launch
import app.analytics.AccessPermissionTracker

class PermissionsWizardActivity : PermissionsWizardActivityBase() {
    companion object {
        /**
         * The list travels as a parcelable array list under "permissions", the same key
         * permissionsFromIntent reads back.
         */
        fun createIntent(context: Context, permissions: List<PermissionItem>): Intent {
            return Intent(context, PermissionsWizardActivity::class.java).apply {
                putParcelableArrayListExtra("permissions", ArrayList(permissions))
            }
        }
    }

    /**
     * A missing extra yields an empty list, which makes onCreate finish cancelled.
     */
    private val permissionsFromIntent by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableArrayListExtra<PermissionItem>("permissions") ?: emptyList()
    }

    /**
     * Filtered once, on first access, so permissions granted later stay in the list; advance
     * therefore re-checks isGranted while scanning forward, and currentIndex always indexes this
     * list.
     */
    private val pendingPermissions by lazy(LazyThreadSafetyMode.NONE) {
        permissionsFromIntent.filterNot { it.isGranted(this) }
    }

    /**
     * Extended mode is on only when the remote value is exactly 1; it changes how a denial is
     * handled in onPermissionsResult.
     */
    private val extendedRequest by lazy(LazyThreadSafetyMode.NONE) {
        intRemoteConfig.getInt("extendedRequestPermissions", 0) == 1
    }

    @Inject
    lateinit var permissionAnalytics: AccessPermissionTracker

    @Inject
    lateinit var prefs: AppPreferences

    private lateinit var binding: PermissionsWizardBinding
    private var skipCount = 0
    private var currentIndex = 0

    /**
     * Throws if currentIndex is out of range, so it is only read after onCreate has rejected an
     * empty pending list.
     */
    private val currentPermission get() = pendingPermissions[currentIndex]

    /**
     * Both launchers are created as fields because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsResult)

    private val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this::onSettingsResult)

    override fun getSession(): ScreenInfo = ScreenInfo("PermissionsWizardActivity")

    override val isNavBarShadowEnabled: Boolean
        get() = false

    /**
     * Back counts as skipping the current step; on the last pending step advance finishes with
     * RESULT_OK.
     */
    override fun onBackPressed() {
        advance(skippedCurrent = true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = PermissionsWizardBinding.inflate(layoutInflater)
        if (!setContentViewSafely(binding.root)) return

        setNotifyOnStart(false)
        setEnabled(false)
        refreshOnConnect = false

        // Nothing to ask, either because the intent had no items or because all were already
        // granted.
        if (pendingPermissions.isEmpty()) {
            finishCancelled()
            return
        }

        binding.stepIndicator.setStepCount(pendingPermissions.size)
        binding.continueButton.setOnClickListener {
            permissionAnalytics.trackAccessSkipped(currentPermission.permission())
            advance(skippedCurrent = true)
        }

        // The pending list is filtered again after recreation, so the shown step is found by its
        // permission rather than by its old index.
        val savedPermission = savedInstanceState?.getString("current_permission")
        // On a fresh start savedPosition is -1, so every item passes the >= test and restoredIndex
        // is 0. After recreation with intent [A,B,C], saved B and B since granted, pending is
        // [A,C]: savedPosition is 1, A sits at 0 and fails, C sits at 2 and passes, so
        // restoredIndex is 1.
        val savedPosition = permissionsFromIntent.indexOfFirst { it.permission() == savedPermission }
        val restoredIndex = pendingPermissions.indexOfFirst { item ->
            permissionsFromIntent.indexOfFirst { it.permission() == item.permission() } >= savedPosition
        }
        // No pending item at or after the saved one, so the wizard counts as done.
        if (restoredIndex < 0) {
            finishGranted()
            return
        }
        showPermission(restoredIndex, retryCount = 0)
        skipCount = savedInstanceState?.getInt("skip_count") ?: 0
    }

    private fun showPermission(index: Int, retryCount: Int) {
        // Set first, because bindStepContent and the button listeners read currentPermission.
        currentIndex = index
        val permissionItem = currentPermission
        permissionAnalytics.trackAccessWindowShown(permissionItem.permission())
        bindStepContent(permissionItem, index, retryCount)
        binding.continueButton.setVisible(!permissionItem.isHidden())
        bindButton(permissionItem, retryCount)
    }

    private fun fillCurrentPanel(
        permissionItem: PermissionItem,
        index: Int,
        retryCount: Int
    ) {
        binding.currentPanel.apply {
            imagePreview.setImageDrawable(
                ContextCompat.getDrawable(
                    this@PermissionsWizardActivity,
                    permissionItem.content().iconRes()
                )
            )
            title.text = getString(permissionItem.content().titleRes())
            // Wording rule: a still-ungranted permission whose counter exceeds 1 always shows the
            // denied text, even with retryCount 0; otherwise retryCount 0 shows the first text, 1
            // the retry text and 2 or more the denied text.
            description.text = when {
                !permissionItem.isGranted(this@PermissionsWizardActivity) && prefs.getIntPref(
                    permissionItem.permission()
                ) > 1 -> permissionItem.content().deniedRes()

                else -> when (retryCount) {
                    0 -> permissionItem.content().firstRes()
                    1 -> permissionItem.content().retryRes()
                    else -> permissionItem.content().deniedRes()
                }
            }.let { getString(it) }
        }
        binding.stepIndicator.setCurrentStepIndex(index)
    }

    private fun bindStepContent(
        permissionItem: PermissionItem,
        index: Int,
        retryCount: Int
    ) {
        // A null drawable means the panel was never filled, so the first step appears without
        // animation.
        if (binding.currentPanel.imagePreview.drawable != null) {
            // Copy the shown step into the outgoing panel, then slide it out while the new step slides in
            binding.nextPanel.root.alpha = 0f
            binding.nextPanel.root.translationX = 0f
            binding.nextPanel.imagePreview.setImageDrawable(binding.currentPanel.imagePreview.drawable)
            binding.nextPanel.title.text = binding.currentPanel.title.text
            binding.nextPanel.description.text = binding.currentPanel.description.text
            binding.nextPanel.scroll.scrollTo(0, 0)

            // The outgoing copy is shown while the live panel is hidden and moved one width to the
            // right, from where it slides back in.
            binding.nextPanel.root.alpha = 1f
            binding.currentPanel.root.alpha = 0f
            binding.currentPanel.root.translationX = binding.currentPanel.root.measuredWidth.toFloat()
            binding.currentPanel.scroll.scrollTo(0, 0)

            fillCurrentPanel(permissionItem, index, retryCount)

            // Cancelling first stops an earlier slide from still running against the new start
            // values.
            binding.nextPanel.root.animate().cancel()
            binding.nextPanel.root.animate()
                .translationX(-binding.nextPanel.root.measuredWidth.toFloat())
                .alpha(0f)
                .setDuration(350L)
                .start()

            binding.currentPanel.root.animate().cancel()
            binding.currentPanel.root.animate()
                .translationX(0f)
                .alpha(1f)
                .setDuration(350L)
                .start()
        } else {
            fillCurrentPanel(permissionItem, index, retryCount)
        }
    }

    private fun bindButton(item: PermissionItem, retryCount: Int) {
        when (item) {
            is PermissionItem.IntentPermission -> {
                binding.actionButton.setSectionCharText(0, getString(R.string.Preferences))
                binding.actionButton.setCallbacks(object : TextAccentButton.OnSectionClickListener {
                    override fun onSectionClick(section: Int) = openSettingsFor(item)
                })
            }

            is PermissionItem.SettingsPermission -> {
                // Same rule as the description. The chosen label also decides the click action:
                // Preferences opens settings, anything else launches the runtime request.
                val resource = when {
                    !item.isGranted(this) &&
                            prefs.getIntPref(item.permission()) > 1 -> R.string.Preferences

                    retryCount == 0 -> R.string.continue_btn
                    retryCount == 1 -> R.string.AskPermission
                    else -> R.string.Preferences
                }

                binding.actionButton.setSectionCharText(0, getString(resource))
                binding.actionButton.setCallbacks(object : TextAccentButton.OnSectionClickListener {
                    override fun onSectionClick(section: Int) {
                        permissionAnalytics.trackAccessRequested(currentPermission.permission(), resource)
                        when (resource) {
                            R.string.Preferences -> openSettingsFor(item)
                            else -> permissionLauncher.launch(arrayOf(item.permission()))
                        }
                    }
                })
            }
        }
    }

    private fun onPermissionsResult(permissions: Map<String, Boolean>) {
        // Only one permission is ever launched, so the map holds a single entry. In extended mode
        // a denial re-shows the same step: the first denial (counter 0) gives retryCount 1 and
        // counter 1, and the second gives retryCount 2 and counter 2.
        permissions.forEach {
            if (!it.value && extendedRequest) {
                showPermission(
                    index = currentIndex,
                    retryCount = if (prefs.getIntPref(it.key) > 0) 2 else 1
                )
                prefs.incrementCount(it.key)
            } else {
                // A grant advances normally and a denial advances as a skip; the counter is bumped
                // here only outside extended mode.
                advance(it.value.not())
                if (!extendedRequest) prefs.incrementCount(it.key)
            }
        }
    }

    private fun onSettingsResult(result: ActivityResult) {
        // The result code is ignored and the grant is checked through awaitGranted instead; while
        // it stays ungranted the same step remains shown.
        launch {
            if (currentPermission.awaitGranted(this@PermissionsWizardActivity)) {
                advance(skippedCurrent = false)
            }
        }
    }

    private fun advance(skippedCurrent: Boolean) {
        if (skippedCurrent) skipCount++

        val nextIndex = currentIndex + 1
        // Scans forward from the next index for an item still not granted, passing over ones
        // granted in the meantime.
        val nextPermission = pendingPermissions.withIndex().firstOrNull {
            it.index >= nextIndex && !it.value.isGranted(this)
        }
        if (nextPermission != null) {
            showPermission(nextPermission.index, retryCount = 0)
            return
        }

        // Reached even when steps were skipped, so RESULT_OK does not mean every permission was
        // granted.
        finishGranted()
    }

    private fun openSettingsFor(item: PermissionItem) {
        // Runtime permissions open this app's details screen, while intent-based ones supply their
        // own intent.
        settingsLauncher.launch(
            when (item) {
                is PermissionItem.SettingsPermission -> Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                )

                is PermissionItem.IntentPermission -> item.intent(this)
            }
        )
    }

    private fun finishCancelled() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun finishGranted() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the skip count and the shown step across activity recreation.
        outState.putInt("skip_count", skipCount)
        outState.putInt("current_index", currentIndex)
        // getOrNull gives null when the index is out of range; onCreate then finds savedPosition
        // -1 and restarts at the first pending step.
        outState.putString("current_permission", pendingPermissions.getOrNull(currentIndex)?.permission())
    }
}
