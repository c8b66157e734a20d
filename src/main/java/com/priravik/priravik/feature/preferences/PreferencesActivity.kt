/*
 * Settings screen that shows the applied app language, the account's city, an optional decor row
 * and an optional debug row with an unread badge. Picking a language from a list dialog stores it
 * as pending and asks for confirmation. On confirmation the screen either downloads the matching
 * Play language split and waits for the install listener, or saves the language at once; either
 * path then resets auth data on the main thread and restarts the app. City and decor screens are
 * opened through result launchers, and the decor result feeds restartRequested, which survives
 * recreation and is returned when the screen closes. onCreate must call initViews before
 * setViewListeners and displayContent, because the row fields are assigned in initViews.
 */
package com.priravik.priravik.feature.preferences

import javax.inject.Inject
import app.analytics.ScreenEventTracker
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.priravik.base.R
import com.priravik.priravik.feature.cities.CitiesActivity
import com.priravik.priravik.feature.debug.DebugActivity
import debug.DebugFlags
import app.databinding.ActivityPreferencesBinding
import app.dialog.ListDialogs
import extensions.hide
import extensions.isVisible
import extensions.applyHomeIndicator
import app.dialog.AlertDialogFragment
import debug.DebugManager
import extensions.setVisible
import extensions.show
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.model.AppLanguage
import analytics.ScreenInfo
import app.notification.LanguageHandler
import app.notification.UiUtils
import java.util.Locale

class PreferencesActivity : PreferencesActivityBase(), SplitInstallStateUpdatedListener,
  AlertDialogFragment.Listener {

  private var citiesRow: View? = null
  private var cityNameView: TextView? = null
  private var languageRow: View? = null
  private var languageLabel: TextView? = null
  private var splitInstallManager: SplitInstallManager? = null
  /**
   * Pending choice from the language list, not yet confirmed; onPositive reads it and
   * installLanguageSplit saves it. A cancel leaves it set.
   */
  private var selectedLanguage: AppLanguage? = null
  /**
   * Set to false or true in onCreate before any use. Only the decor result can make it true, and
   * onBackPressed returns it under "restart_activity".
   */
  private var restartRequested: Boolean? = null
  @Inject
  lateinit var preferencesActivityAnalytics: ScreenEventTracker
  // The debug flags (debug row, unread debug messages)
  @Inject
  lateinit var remoteConfig: DebugManager
  private lateinit var binding: ActivityPreferencesBinding
  private var citiesLauncher: ActivityResultLauncher<Intent>? = null
  private var decorLauncher: ActivityResultLauncher<Intent>? = null

  /**
   * Does nothing when the picked entry matches the applied language by both code and name. If
   * state is already saved, the choice is stored but no dialog is shown, because showing a
   * fragment then would throw.
   */
  private fun selectLanguage(pos: Int) {
    val language = languageSettings().languages[pos]
    val selected = LanguageHandler.getInstance().selectedLanguage
    if (selected == null || language.code != selected.code || language.name != selected.name) {
      selectedLanguage = language
      if (!supportFragmentManager.isStateSaved) {
        createDialogSimple(
          this, null, getString(R.string.lang_changed3), true,
          getString(R.string.Ok), getString(R.string.Cancel), null, LANGUAGE,
        ).show(supportFragmentManager, dialogTag())
      }
    }
  }

  /**
   * Saves the pending language, then resets auth data and restarts on the main thread. If
   * resetAuthData throws, CoroutineErrorHandler still restarts, so the new language is applied
   * either way.
   */
  private fun installLanguageSplit() {
    languageSettings().saveLanguage(selectedLanguage)
    val handler = CoroutineErrorHandler(this)
    GlobalScope.launch(Dispatchers.Main + handler) {
      authPresenter.resetAuthData(false, true, true)
      restartUi()
    }
  }

  /**
   * Returns 0 when no language is applied. It returns -1 when the applied language is not in the
   * list, and callers then hide the label.
   */
  private fun findSelectedLanguagePosition(): Int {
    val selected = LanguageHandler.getInstance().selectedLanguage
    return if (selected == null) 0 else languageSettings().languages.indexOf(selected)
  }

  /**
   * Reads the "action" query parameter in lower case, so "?action=Decor" opens the decor screen. A
   * missing parameter or any other value does nothing.
   */
  private fun handleIntentAction(intent: Intent?) {
    val action = intent?.data?.getQueryParameter("action")?.lowercase()
      ?: return
    when (action) {
      ACTION_DECOR -> decorLauncher?.launch(DecorActivity.createIntent(this))
    }
  }

  /**
   * Shows the city name, or an empty text when the location or its name is missing.
   */
  private fun updateCityName() {
    val sb = StringBuilder()
    val city = authPresenter.getAccount().location
    val cityName = city?.name
    if (!cityName.isNullOrEmpty()) sb.append(cityName)
    cityNameView?.text = sb.toString()
  }

  override fun setViewListeners() {
    super.setViewListeners()
    languageRow?.setOnClickListener(LanguageRowClickListener())
    citiesRow?.setOnClickListener(CitiesRowClickListener())
    binding.apply {
      debugRow.setOnClickListener {
        DebugActivity.start(this@PreferencesActivity)
      }
      decorRow.setOnClickListener {
        decorLauncher?.launch(DecorActivity.createIntent(this@PreferencesActivity))
      }
    }
  }

  /**
   * Runs on create and on every resume, so the label, the city and the badge pick up changes made
   * in other screens. The decor row is only ever made visible here, never hidden.
   */
  override fun displayContent() {
    super.displayContent()
    val languagePos = findSelectedLanguagePosition()
    // Example: a position of -1 or one past the last name fails this check and hides the label.
    if (languagePos in 0..languageSettings().languageNames.size - 1) {
      languageLabel?.text = languageSettings().languageNames.getOrNull(languagePos)
      languageLabel?.show()
    } else {
      languageLabel?.hide()
    }
    updateCityName()
    if (UiUtils.shouldShowDecorRow()) {
      binding.decorRow.visibility = View.VISIBLE
    }
    val isShowDebugRow = binding.debugRow.isVisible()

    if (isShowDebugRow) {
      // A null or zero count hides the badge. A count of 5 shows "5", and 12 shows "9+".
      remoteConfig.get(DebugFlags.UnreadCount)?.takeIf { it != 0 }?.let { unreadCount ->
        binding.badgeText.text = if (unreadCount <= 9) unreadCount.toString() else "9+"
        binding.badge.show()
      } ?: binding.badge.hide()
    } else {
      binding.badge.hide()
    }
  }

  /**
   * Statuses other than the three checked here, such as downloading, are ignored. The listener is
   * removed on each terminal status, so a later install session cannot trigger this one again.
   */
  override fun onStateUpdate(splitInstallSessionState: SplitInstallSessionState) {
    if (splitInstallSessionState.status() == SplitInstallSessionStatus.INSTALLED) {
      installLanguageSplit()
      splitInstallManager?.unregisterListener(this)
    }
    if (splitInstallSessionState.status() == SplitInstallSessionStatus.CANCELED || splitInstallSessionState.status() == SplitInstallSessionStatus.FAILED) {
      hideProgress()
      showSnack(getString(R.string.ProgramErrorMsg), 0)
      splitInstallManager?.unregisterListener(this)
    }
  }

  /**
   * The negative button is handled exactly like a cancel.
   */
  override fun onNegative(listenerId: Int) = onCancelled(listenerId)

  override fun onDismissed(listenerId: Int) {}

  override fun onNeutral(listenerId: Int) {}

  override fun onPositive(mId: Int) {
    if (mId == LANGUAGE) {
      // Confirming the LANGUAGE dialog applies the pending language. The manager is created
      // lazily on the first confirmation.
      if (splitInstallManager == null) {
        splitInstallManager = SplitInstallManagerFactory.create(this)
      }
      val language = selectedLanguage
      // installedLanguages is compared by language code; a null language passes a null code.
      val containLanguage = splitInstallManager?.installedLanguages
        ?.contains(
          language?.code
        )
      // The language split is downloaded only when it is missing and not the system default
      if ((containLanguage == false) && (selectedLanguage != AppLanguage.empty) && (language != null)) {
        val request = SplitInstallRequest.newBuilder()
          .addLanguage(Locale.forLanguageTag(language.code))
          .build()
        // Removing the listener before adding it again keeps it from being registered twice when
        // the dialog is confirmed more than once.
        splitInstallManager?.unregisterListener(this)
        splitInstallManager?.registerListener(this)
        // The progress bar appears only after the session has started. A failed start hides
        // progress and shows the generic error.
        splitInstallManager?.startInstall(request)?.addOnSuccessListener {
          binding.progress.bar.show()
        }
          ?.addOnFailureListener {
            hideProgress()
            showSnack(getString(R.string.ProgramErrorMsg), 0)
          }
      } else {
        installLanguageSplit()
      }
    }
  }

  override fun getSession(): ScreenInfo = ScreenInfo("PreferencesActivity")

  /**
   * Restores the label to the applied language, not the pending one. The click listener is cleared
   * during the refresh and then set again.
   */
  override fun onCancelled(mId: Int) {
    if (mId == LANGUAGE) {
      languageRow?.setOnClickListener(null)
      val languagePos = findSelectedLanguagePosition()
      if (languagePos in 0..languageSettings().languageNames.size - 1) {
        languageLabel?.text = languageSettings().languageNames.getOrNull(languagePos)
        languageLabel?.show()
      } else {
        languageLabel?.hide()
      }
      languageRow?.setOnClickListener(LanguageRowClickListener())
    }
  }

  /**
   * Copies the row views from the binding into the nullable fields. The debug row stays hidden
   * when the DebugRow flag is absent.
   */
  override fun initViews() {
    super.initViews()
    val toolbar = findViewById<View>(R.id.tool_bar)
    setToolbar(if (toolbar is Toolbar) toolbar else null)
    setSupportActionBar(this.toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)
    supportActionBar?.let {
      it.applyHomeIndicator(this)
      it.setHomeActionContentDescription(R.string.back)
      it.setTitle(R.string.Preferences)
    }
    citiesRow = binding.citiesRow
    cityNameView = binding.cityName
    languageRow = binding.languageRow
    languageLabel = binding.languageLabel

    binding.apply {
      val debugVisible =
        remoteConfig.get(DebugFlags.DebugRow) ?: false
      debugRow.setVisible(debugVisible)
    }
  }

  /**
   * Always finishes with RESULT_OK and attaches the restart flag for the caller.
   */
  override fun onBackPressed() {
    val intent = Intent().apply {
      putExtra("restart_activity", restartRequested)
    }
    setResult(Activity.RESULT_OK, intent)
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityPreferencesBinding.inflate(layoutInflater)
    // If the content cannot be set, the launchers, views and listeners are never set up.
    if (!setContentViewSafely(binding.root)) {
      return
    }
    // Result launchers must be registered before the activity is started, so they are created here
    // rather than on click.
    citiesLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      if (it.resultCode == Activity.RESULT_OK) {
        updateCityName()
        // Refreshes the city and marks the caller's result OK once a city is chosen.
        setResult(Activity.RESULT_OK)
      }
    }
    decorLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      if (it.resultCode == Activity.RESULT_OK) {
        // A missing extra or missing data counts as no restart.
        restartRequested = it.data?.getBooleanExtra("restart_activity", false) ?: false
      }
    }
    // Brings back a restart request from before recreation; false on a fresh start.
    restartRequested = savedInstanceState?.getBoolean("restart_activity") ?: false
    initViews()
    setViewListeners()
    displayContent()
    // Deep-link actions run only on a fresh start, so recreation does not reopen the decor screen.
    // Later intents go through onNewIntent.
    if (savedInstanceState == null) {
      handleIntentAction(intent)
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // A null value is stored as false.
    outState.putBoolean("restart_activity", restartRequested == true)
  }

  override fun onDestroy() {
    super.onDestroy()
    citiesLauncher?.unregister()
    decorLauncher?.unregister()
    // Stops install updates from reaching this activity after it is destroyed.
    splitInstallManager?.unregisterListener(this)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    handleIntentAction(intent)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      onBackPressed()
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onResume() {
    super.onResume()
    displayContent()
  }

  /**
   * Clears any push dialog, then opens the cities screen through citiesLauncher so that its result
   * refreshes the city name.
   */
  private inner class CitiesRowClickListener : View.OnClickListener {
    override fun onClick(v: View) {
      preferencesActivityAnalytics.trackScreenClosed()
      hidePushDialog()
      citiesLauncher?.launch(Intent(this@PreferencesActivity, CitiesActivity::class.java))
    }
  }

  /**
   * Receives the row index from the list dialog and passes it to selectLanguage through an
   * explicit activity reference.
   */
  private class LanguageSelectionListener(private val activity: PreferencesActivity) : ListDialogs.OnItemSelectedListener {
    override fun onItemSelected(position: Int, value: String) {
      activity.preferencesActivityAnalytics.trackScreenOpened()
      activity.selectLanguage(position)
    }
  }

  /**
   * Opens the language list with the applied language preselected.
   */
  private inner class LanguageRowClickListener : View.OnClickListener {
    override fun onClick(v: View) {
      preferencesActivityAnalytics.trackScreenAction()
      val pos = findSelectedLanguagePosition()
      ListDialogs.newInstance(
        getString(R.string.Language),
        languageSettings().languageNames,
        pos,
        LanguageSelectionListener(this@PreferencesActivity)
      ).show(supportFragmentManager, dialogTag())
    }
  }

  /**
   * Catches failures in the coroutine started by installLanguageSplit and restarts anyway.
   */
  private class CoroutineErrorHandler(private val activity: PreferencesActivity) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      activity.restartUi()
    }
  }

  /**
   * Also hides this screen's own progress bar, which was shown for the split download.
   */
  override fun hideProgress() {
    super.hideProgress()
    binding.progress.bar.hide()
  }

  /** Restarts the app from the splash screen, so the new language applies everywhere. */
  private fun restartUi() {
    restartApplication()
  }

  companion object {
    // Id of the language-change confirmation dialog
    private const val LANGUAGE = 4
    /**
     * handleIntentAction lowercases the query value before comparing, so this constant must stay
     * lowercase.
     */
    private const val ACTION_DECOR = "decor"
  }
}
