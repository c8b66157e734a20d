/*
 * Builds the debug menu screen: a fixed list of rows, each opening a dialog or bottom sheet that
 * edits one group of debug overrides held by debugManager. Each dialog is seeded from
 * debugManager.read, and on save the chosen values go back through debugManager.dispatch as
 * DebugActions before the dialog dismisses itself. Each row also carries a count function that
 * tallies how many overrides in its group are in effect. Every dialog's dismiss callback calls
 * notifyDataSetChanged, so the counts are read again after a change. Row ids link the list entries
 * to the click handler's when branches, so the two must change together.
 */
package com.priravik.priravik.feature.debug

import debug.DebugActions
import debug.DebugField
import debug.DebugFlags
import debug.DebugManager
import ui.ToastHelper
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.View
import analytics.AnalyticsProvider
import analytics.ScreenInfo
import androidx.recyclerview.widget.DividerItemDecoration
import app.hosts.HostsRepository
import app.repository.LocalDataSource
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.priravik.base.R
import com.priravik.priravik.api.WebSocketService
import com.priravik.priravik.feature.camera.CameraFacing
import com.priravik.priravik.feature.camera.ScreenOrientation
import com.priravik.priravik.feature.core.BaseActivity
import com.priravik.priravik.feature.camera.TakePhotoActivity
import app.notification.UiUtils
import com.google.firebase.messaging.FirebaseMessaging
import app.databinding.DebugBinding
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the debug menu and reports itself to analytics through getSession.
 */
class DebugActivity: BaseActivity(), AnalyticsProvider {
  /**
   * Used only after connection settings are applied, to drop the current socket connection.
   */
  @Inject
  lateinit var webSocketService: WebSocketService

  /**
   * Used only by the cache dialog's clear action, to delete stored trips and push messages.
   */
  @Inject
  lateinit var localDataSource: LocalDataSource

  private lateinit var binding: DebugBinding

  /**
   * Runs the connection reset work on the main dispatcher; SupervisorJob keeps one failing child
   * from cancelling the scope for later launches.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  /**
   * Every dialog is shown under this same fragment tag in supportFragmentManager.
   */
  private val dialogTag = "itemDialogTag"

  /**
   * Shows push token, device id and HTTP user agent in one alert dialog, once the push token
   * lookup has finished or failed.
   */
  private fun showItemDialog() {
    // Called exactly once per request, from whichever token path runs.
    fun show(pushToken: String?) {
      // The token callback can arrive after the user has left, so the dialog is skipped once the
      // activity is finishing or its state has been saved.
      if (isFinishing || supportFragmentManager.isStateSaved) return
      // Each pair becomes a "name:" line followed by its value, with blocks separated by a blank
      // line; a null value prints as "-", so a failed token lookup gives "Push token:\n-".
      val text = listOf(
        "Push token" to pushToken,
        "UDID" to UiUtils.getDeviceId(this, debugManager),
        "User Agent" to System.getProperty("http.agent"),
      ).joinToString("\n\n") { (name, value) -> "$name:\n${value ?: "-"}" }
      // The copy button puts exactly the shown text on the clipboard under the label "identity";
      // if the clipboard service comes back null nothing is copied.
      androidx.appcompat.app.AlertDialog.Builder(this)
        .setTitle("Идентификационные данные")
        .setMessage(text)
        .setPositiveButton(android.R.string.copy) { _, _ ->
          val clipboard = getSystemService(android.content.ClipboardManager::class.java)
          clipboard?.setPrimaryClip(android.content.ClipData.newPlainText("identity", text))
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
    }
    // The push token arrives asynchronously; without Firebase the dialog shows no token.
    runCatching {
      FirebaseMessaging.getInstance().token
        .addOnSuccessListener { show(it) }
        .addOnFailureListener { show(null) }
    }.onFailure { show(null) }
  }

  /**
   * Fixed screen name reported to analytics for this activity.
   */
  override fun getSession(): ScreenInfo {
    return ScreenInfo("DebugActivity")
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    binding = DebugBinding.inflate(layoutInflater)
    setContentView(binding.root)

    // Forces a black status bar on this screen whatever the app theme sets.
    window?.run {
      statusBarColor = Color.BLACK
    }

    binding.backButton.setOnClickListener { handleBackClick(it) }

    binding.recyclerView.addItemDecoration(DividerItemDecoration(binding.recyclerView.context, DividerItemDecoration.VERTICAL))
    // Each row's countProvider is passed as a function so it can be evaluated again on refresh;
    // rows given { 0 } never report any active override.
    binding.recyclerView.adapter = DebugMenuAdapter(
      arrayListOf(
        // Connection
        DebugMenuAdapter.Item(
          id = 0,
          iconRes = R.drawable.ic_debug_server,
          title = "Соединение",
          description = "URL сервиса, искуственные задержки, отключение сокетов",
          countProvider = ::getConnectionCount
        ),
        // Request fields
        DebugMenuAdapter.Item(
          id = 1,
          iconRes = R.drawable.ic_debug_spoof,
          title = "Подмена полей в сетевых запросах",
          description = "Login, Settings, Другие методы",
          countProvider = ::getSpoofCount
        ),
        // User data
        DebugMenuAdapter.Item(
          id = 2,
          iconRes = R.drawable.ic_debug_user,
          title = "Подмена данных пользователя",
          description = "MCC, UDID, Телефон, Auth Key",
          countProvider = ::getUserCount
        ),
        // App info
        DebugMenuAdapter.Item(
          id = 3,
          iconRes = R.drawable.ic_debug_device_info,
          title = "Подмена данных приложения",
          description = "Version Name, Version Code",
          countProvider = ::getAppInfoCount
        ),
        // Local Data Edit
        DebugMenuAdapter.Item(
          id = 4,
          iconRes = R.drawable.ic_debug_edit,
          title = "Редактирование локальных данных",
          description = "База данных, SharedPreferences",
          countProvider = { 0 }
        ),
        // Map
        DebugMenuAdapter.Item(
          id = 5,
          iconRes = R.drawable.ic_debug_map,
          title = "Карта",
          description = "URL-ы загрузки тайлов и стилей",
          countProvider = ::getMapCount
        ),
        // Location
        DebugMenuAdapter.Item(
          id = 6,
          iconRes = R.drawable.ic_debug_geo,
          title = "Местоположение",
          description = "Произвольная геолокация, искуственные задержки",
          countProvider = ::getLocationCount
        ),
        // Logging
        DebugMenuAdapter.Item(
          id = 7,
          iconRes = R.drawable.ic_debug_logging,
          title = "Логирование",
          description = "Сетевые запросы, аналитика, push-уведомления",
          countProvider = { 0 }
        ),
        // Cache
        DebugMenuAdapter.Item(
          id = 8,
          iconRes = R.drawable.ic_debug_cache,
          title = "Кэш",
          description = "Тайлы, изображения, мемкэш",
          countProvider = ::getCacheCount
        ),
        // Identity Data
        DebugMenuAdapter.Item(
          id = 9,
          iconRes = R.drawable.ic_debug_account,
          title = "Идентификационные данные",
          description = "Push токен, UDID, Firebase Installations, Advertising ID, User Agent",
          countProvider = { 0 }
        ),
        // Appearance
        DebugMenuAdapter.Item(
          id = 10,
          iconRes = R.drawable.ic_debug_palette,
          title = "Внешний вид",
          description = "Настройки видимых пользователю элементов",
          countProvider = ::getAppearanceCount
        ),
        // Firebase Remote Config
        DebugMenuAdapter.Item(
          id = 11,
          iconRes = R.drawable.ic_debug_firebase_remote_config,
          title = "Firebase Remote Config",
          description = "Просмотр и редактирование значений",
          countProvider = ::getRemoteConfigCount
        ),

        // VoIP settings
        DebugMenuAdapter.Item(
          id = 12,
          iconRes = R.drawable.ic_phone_callback,
          title = "VoIP",
          description = "Отключение VoIP",
          countProvider = ::getVoIpState
        ),

        DebugMenuAdapter.Item(
          id = 13,
          iconRes = R.drawable.ic_take_photo,
          title = "Фото",
          description = "Открыть экран камеры",
          countProvider = { 0 }
        )
      ),
      object : DebugMenuAdapter.ItemListener {
        // Routes a tapped row by its id; an id outside 0 to 13 does nothing.
        override fun onItemClick(item: DebugMenuAdapter.Item) {
          when (item.id) {
            0 -> openConnectionDialog()
            1 -> openRequestFieldsDialog()
            2 -> openUserDialog()
            3 -> openAppInfoDialog()
            4 -> openLocalDataDialog()
            5 -> openMapStyleDialog()
            6 -> openLocationDialog()
            7 -> openLoggingDialog()
            8 -> openCacheDialog()
            // The identity row opens the alert dialog directly rather than a bottom sheet, so it
            // has no dismiss callback and its count stays 0.
            9 -> showItemDialog()
            10 -> openAppearanceDialog()
            11 -> openRemoteConfigDialog()
            12 -> openVoIpDialog()
            13 -> openCameraScreen()
          }
        }
      }
    )
  }

  /**
   * Entry point for opening the debug menu from any Context.
   */
  companion object Launcher {
    fun start(context: Context) {
      val intent = Intent(context, DebugActivity::class.java)
      // NEW_TASK lets a non-activity context start the screen; SINGLE_TOP reuses an instance
      // already on top instead of stacking a second one.
      intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
      context.startActivity(intent)
    }

  }

  /**
   * Seeds the location sheet from the stored flags and writes all four location settings back on
   * save.
   */
  private fun openLocationDialog() {
    val previous = debugManager.read(DebugFlags.MockLocation)
    // A stored delay of 0 or below is passed as null so the field starts empty; the caching flag
    // is inverted into "disable caching", with an unset flag treated as caching on, so the switch
    // starts off.
    val dialog = LocationSettingsSheet.newInstance(
      previous?.latitude,
      previous?.longitude,
      debugManager.read(DebugFlags.MockLocationEnabled) ?: false,
      debugManager.read(DebugFlags.LocationDelay)?.takeIf { it > 0 },
      !(debugManager.read(DebugFlags.LocationCaching) ?: true),
      debugManager.read(DebugFlags.SkipLocationAvailability) ?: false,
      object : LocationSettingsSheet.LocationSettingsListener {
        override fun onCancel(dialog: BottomSheetDialogFragment) {
          dialog.dismiss()
        }

        // Nulls from the sheet fall back to defaults: no delay becomes 0, no caching answer keeps
        // caching on, no skip answer becomes false.
        override fun onSave(dialog: BottomSheetDialogFragment, latitude: Double?, longitude: Double?, active: Boolean, locationDelay: Long?, disableLocationCaching: Boolean?, skipLocationAvailabilityCheck: Boolean?) {
          // A mock location is built only when both coordinates are present; one missing
          // coordinate drops the whole location.
          val newLocation = if (latitude != null && longitude != null) {
            Location("").also {
              it.latitude = latitude
              it.longitude = longitude
            }
          } else {
            null
          }
          // Mocking is stored as active only with a location, so active=true with latitude 55.7
          // and longitude null saves active=false and location=null.
          debugManager.dispatch(DebugActions.SetMockLocation(active = newLocation != null && active, location = newLocation))

          // A cleared delay is stored as 0, which getLocationCount treats as no delay.
          debugManager.dispatch(DebugActions.SetLocationDelay(locationDelay ?: 0L))

          // The sheet answers "disable caching" while the flag stores "caching on", so the value
          // is negated; null counts as not disabled.
          debugManager.dispatch(DebugActions.SetLocationCaching(!(disableLocationCaching ?: false)))
          debugManager.dispatch(DebugActions.SetSkipLocationAvailability(skipLocationAvailabilityCheck ?: false))

          dialog.dismiss()
        }
      }
    )
    // Re-reads every row's count once the sheet closes, whether it was saved or cancelled.
    dialog.setDismissCallback { binding.recyclerView.adapter?.notifyDataSetChanged() }
    dialog.show(supportFragmentManager, dialogTag)
  }

  /**
   * Toggles network and analytics logging; an unset flag opens as off.
   */
  private fun openLoggingDialog() {
    val dialog = DebugNetworkLogDialog.newInstance(
      debugManager.read(DebugFlags.NetworkLog) ?: false,
      debugManager.read(DebugFlags.AnalyticsLog) ?: false,
      object : DebugNetworkLogDialog.LogDialogCallback {
        override fun onCancel(dialog: BottomSheetDialogFragment) {
          dialog.dismiss()
        }

        override fun onConfirm(dialog: BottomSheetDialogFragment, enableNetworkLog: Boolean, enableAnalyticsLog: Boolean) {
          debugManager.dispatch(DebugActions.SetNetworkLog(enableNetworkLog))

          debugManager.dispatch(DebugActions.SetAnalyticsLog(enableAnalyticsLog))

          dialog.dismiss()
        }
      }
    )
    dialog.setDismissCallback { binding.recyclerView.adapter?.notifyDataSetChanged() }
    dialog.show(supportFragmentManager, dialogTag)
  }

  /**
   * Edits tile URL, zoom levels, tile size and style URL for the map row.
   */
  private fun openMapStyleDialog() {
    val dialog = SuggestAddressState.newInstance(
      debugManager.read(DebugFlags.TileUrl),
      debugManager.read(DebugFlags.MinZoom),
      debugManager.read(DebugFlags.MaxZoom),
      debugManager.read(DebugFlags.MaxRenderingZoom),
      debugManager.read(DebugFlags.TileSize),
      debugManager.read(DebugFlags.StyleUrl),
      object : SuggestAddressState.Listener {
        override fun onCancel(dialog: BottomSheetDialogFragment) {
          dialog.dismiss()
        }

        // Values are dispatched as the sheet returns them, nulls included.
        override fun onApply(dialog: BottomSheetDialogFragment, tileUrl: String?, minZoom: Int?, maxZoom: Int?, maxRenderingZoom: Int?, tileSize: Int?, styleUrl: String?) {
          // The comparison must run before SetStyleUrl is dispatched; afterwards the stored value
          // would equal the new one and the restart warning would never show.
          if (styleUrl != debugManager.read(DebugFlags.StyleUrl)) {
            ToastHelper.show(this@DebugActivity, "Для применения стилей карты требуется перезапуск приложения!", true)
          }

          debugManager.dispatch(DebugActions.SetTileUrl(tileUrl))

          // The three zoom limits are stored together in one action.
          debugManager.dispatch(DebugActions.SetZoomLevels(minZoom, maxZoom, maxRenderingZoom))

          debugManager.dispatch(DebugActions.SetTileSize(tileSize))

          debugManager.dispatch(DebugActions.SetStyleUrl(styleUrl))

          dialog.dismiss()
        }
      }
    )
    dialog.setDismissCallback { binding.recyclerView.adapter?.notifyDataSetChanged() }
    dialog.show(supportFragmentManager, dialogTag)
  }

  /**
   * Opens the camera screen allowing any orientation and starting with the back camera.
   */
  private fun openCameraScreen() {
    TakePhotoActivity.start(ScreenOrientation.ALLOW_ANY, CameraFacing.BACK, this)
  }

  /**
   * The clicked view is not used; the back arrow behaves like the system back action.
   */
  private fun handleBackClick(view: View) {
    onBackPressed()
  }

  /**
   * Seeds the version sheet with the stored toggle and value for both version name and version
   * code.
   */
  private fun openAppInfoDialog() {
    val dialog = DebugVersionDialog.newInstance(
      debugManager.read(DebugFlags.VersionNameEnabled) ?: false,
      debugManager.read(DebugFlags.VersionName),
      debugManager.read(DebugFlags.VersionCodeEnabled) ?: false,
      debugManager.read(DebugFlags.VersionCode),
      object : DebugVersionDialog.VersionDialogCallback {
        override fun onCancel(dialog: BottomSheetDialogFragment) {
          dialog.dismiss()
        }

        // Each toggle is dispatched together with its value, so the pair stays consistent in
        // storage.
        override fun onConfirm(dialog: BottomSheetDialogFragment, needChangeVersionName: Boolean, versionName: String?, needChangeVersionCode: Boolean, versionCode: String?) {
          debugManager.dispatch(DebugActions.SetVersionName(needChangeVersionName, versionName))
          debugManager.dispatch(DebugActions.SetVersionCode(needChangeVersionCode, versionCode))
          dialog.dismiss()
        }
      }
    )
    dialog.setDismissCallback { binding.recyclerView.adapter?.notifyDataSetChanged() }
    dialog.show(supportFragmentManager, dialogTag)
  }

  /**
   * Ranges from 0 to 3: snack duration and replay delay count whenever any value is stored, the
   * splash flag only when it is true.
   */
  private fun getAppearanceCount(): Int {
    var count = 0
    if (debugManager.read(DebugFlags.ReplayDelaySetting) != null) count++
    if (debugManager.read(DebugFlags.SnackDuration) != null) count++
    if (debugManager.read(DebugFlags.DisableSplashPermission) == true) count++
    return count
  }

  /**
   * Ranges from 0 to 2 and counts only the enabled toggles, not whether a version value is
   * present.
   */
  private fun getAppInfoCount(): Int {
    var count = 0
    if (debugManager.read(DebugFlags.VersionNameEnabled) == true) count++
    if (debugManager.read(DebugFlags.VersionCodeEnabled) == true) count++
    return count
  }

  /**
   * Edits snack duration, replay delay and the splash permission flag.
   */
  private fun openAppearanceDialog() {
    val dialog = DebugAppSettingsDialog.newInstance(
      debugManager.read(DebugFlags.SnackDuration),
      debugManager.read(DebugFlags.ReplayDelaySetting),
      debugManager.read(DebugFlags.DisableSplashPermission) ?: false,
      object : DebugAppSettingsDialog.SettingsDialogCallback {
        override fun onCancel(dialog: BottomSheetDialogFragment) {
          dialog.dismiss()
        }

        override fun onConfirm(dialog: BottomSheetDialogFragment, snackDuration: Long?, refreshPeriodSeconds: Long?, disableSplashScreenPermission: Boolean?) {
          debugManager.dispatch(DebugActions.SetSnackDuration(snackDuration))
          // The sheet's refresh period value is what gets stored as the replay delay.
          debugManager.dispatch(DebugActions.SetReplayDelay(refreshPeriodSeconds))
          // A null answer is stored as false, which getAppearanceCount does not count.
          debugManager.dispatch(DebugActions.SetDisableSplash(disableSplashScreenPermission ?: false))
          dialog.dismiss()
        }
      }
    )
    dialog.setDismissCallback { binding.recyclerView.adapter?.notifyDataSetChanged() }
    dialog.show(supportFragmentManager, dialogTag)
  }

  /**
   * Either 0 or 1, depending only on whether the memory cache is disabled.
   */
  private fun getCacheCount(): Int {
    var count = 0
    if (debugManager.read(DebugFlags.MemoryCacheDisabled) == true) count++
    return count
  }

  /**
   * Unlike the other sheets, this one takes its callback before its initial value.
   */
  private fun openCacheDialog() {
    val dialog = DebugCacheDialog.newInstance(
      object : DebugCacheDialog.CacheDialogCallback {
        override fun onCancel(dialog: BottomSheetDialogFragment) {
          dialog.dismiss()
        }

        override fun onConfirm(dialog: BottomSheetDialogFragment, isMemoryCacheDisabled: Boolean) {
          // The sheet reports "disabled" while the action takes "enabled", so the value is
          // negated.
          debugManager.dispatch(DebugActions.SetMemoryCacheEnabled(!isMemoryCacheDisabled))
          dialog.dismiss()
        }

        // Runs in GlobalScope, so the clearing is not tied to this activity and may finish after
        // it closes; trips are cleared before push messages within the one coroutine.
        override fun onClearNotifications() {
          GlobalScope.launch {
            localDataSource.clearTrips()
            localDataSource.clearPushMessages()
          }
        }
      },
      debugManager.read(DebugFlags.MemoryCacheDisabled) ?: false
    )
    dialog.setDismissCallback { binding.recyclerView.adapter?.notifyDataSetChanged() }
    dialog.show(supportFragmentManager, dialogTag)
  }

  /**
   * Ranges from 0 to 5; a stored server URL alone is not counted, only the ChangeServer toggle.
   */
  private fun getConnectionCount(): Int {
    var count = 0
    // Each override in effect adds one to the number shown on the Connection row: the socket and
    // HTTP cache count when disabled, the delay when set to anything but 0.
    if (debugManager.read(DebugFlags.ChangeServer) == true) count++
    if ((debugManager.read(DebugFlags.RequestDelay) ?: 0L) != 0L) count++
    if (debugManager.read(DebugFlags.DisableSocket) == true) count++
    if (debugManager.read(DebugFlags.DisableHttpCache) == true) count++
    if (debugManager.read(DebugFlags.EnablePingForDevHosts) == true) count++
    return count
  }

  /**
   * Edits server override, request delay, socket, HTTP cache and dev-host ping settings, then
   * resets network state.
   */
  private fun openConnectionDialog() {
    val dialog = DebugServerSettingsBottomSheet.create(
      debugManager.read(DebugFlags.ChangeServer) ?: false,
      debugManager.read(DebugFlags.ServerUrl),
      debugManager.read(DebugFlags.RequestDelay)?.takeIf { it > 0 },
      debugManager.read(DebugFlags.DisableSocket) ?: false,
      debugManager.read(DebugFlags.DisableHttpCache) ?: false,
      debugManager.read(DebugFlags.EnablePingForDevHosts) ?: false,
      object : DebugServerSettingsBottomSheet.DebugServerSettingsListener {
        override fun onDismissRequested(dialog: BottomSheetDialogFragment) {
          dialog.dismiss()
        }

        // The dialog's Disable switches show and return the stored Disable flags as they are; an
        // unset flag or a null answer is false.
        override fun onSettingsApplied(dialog: BottomSheetDialogFragment, changeServer: Boolean, serverUrl: String?, requestDelay: Long?, disableSocket: Boolean?, disableHttpCache: Boolean?, enablePingForDevHosts: Boolean?) {
          // The server URL is stored together with its toggle, so the URL can be kept while the
          // override is off.
          debugManager.dispatch(DebugActions.SetServer(serverUrl, changeServer))

          // A cleared delay is stored as 0, which getConnectionCount does not count.
          debugManager.dispatch(DebugActions.SetRequestDelay(requestDelay ?: 0L))

          debugManager.dispatch(DebugActions.SetDisableSocket(disableSocket ?: false))

          debugManager.dispatch(DebugActions.SetDisableHttpCache(disableHttpCache ?: false))

          debugManager.dispatch(DebugActions.SetEnablePingForDevHosts(enablePingForDevHosts ?: false))

          // Runs after every apply, even when nothing changed: cached hosts are cleared before the
          // socket is closed. NonCancellable lets both steps finish even if the scope is cancelled
          // partway.
          scope.launch {
            withContext(NonCancellable) {
              hostManager.clearHosts()
              webSocketService.closeWebSocketConnection()
            }
          }

          // Dismisses at once, without waiting for the launched reset work to finish.
          dialog.dismiss()
        }
      }
    )
    dialog.setDismissCallback { binding.recyclerView.adapter?.notifyDataSetChanged() }
    dialog.show(supportFragmentManager, dialogTag)
  }

  /**
   * Ranges from 0 to 4, counting only the enabled override toggles.
   */
  private fun getUserCount(): Int {
    var count = 0
    if (debugManager.read(DebugFlags.MccEnabled) == true) count++
    if (debugManager.read(DebugFlags.UdidEnabled) == true) count++
    if (debugManager.read(DebugFlags.PhoneOverride) == true) count++
    if (debugManager.read(DebugFlags.AuthKeyOverride) == true) count++
    return count
  }

  /**
   * Seeds each user override with its toggle and stored value, and writes all four pairs back on
   * save.
   */
  private fun openUserDialog() {
    val dialog = DebugParamsBottomSheet.newInstance(
      debugManager.read(DebugFlags.MccEnabled) ?: false,
      debugManager.read(DebugFlags.Mcc),
      debugManager.read(DebugFlags.UdidEnabled) ?: false,
      debugManager.read(DebugFlags.Udid),
      debugManager.read(DebugFlags.PhoneOverride) ?: false,
      debugManager.read(DebugFlags.Phone),
      debugManager.read(DebugFlags.AuthKeyOverride) ?: false,
      debugManager.read(DebugFlags.AuthKey),
      object : DebugParamsBottomSheet.Callback {
        override fun onCancel(dialog: BottomSheetDialogFragment) {
          dialog.dismiss()
        }

        override fun onSave(dialog: BottomSheetDialogFragment, needChangeMCC: Boolean, mcc: String?, needChangeUdid: Boolean, udid: String?, needChangePhoneNumber: Boolean, phoneNumber: String?, needChangeAuthKey: Boolean, authKey: String?) {
          debugManager.dispatch(DebugActions.SetMcc(needChangeMCC, mcc))

          debugManager.dispatch(DebugActions.SetUdid(needChangeUdid, udid))

          debugManager.dispatch(DebugActions.SetPhone(needChangePhoneNumber, phoneNumber))

          debugManager.dispatch(DebugActions.SetAuthKey(needChangeAuthKey, authKey))

          dialog.dismiss()
        }
      }
    )
    dialog.setDismissCallback { binding.recyclerView.adapter?.notifyDataSetChanged() }
    dialog.show(supportFragmentManager, dialogTag)
  }
  /**
   * The local data sheet only has a cancel path, so nothing is dispatched from here and the row's
   * count stays 0.
   */
  private fun openLocalDataDialog() {
    val dialog = DebugServerDialog.newInstance(

      object : DebugServerDialog.DialogListener {
        override fun onCancel(dialog: BottomSheetDialogFragment) {
          dialog.dismiss()
        }
      }
    )
    dialog.setDismissCallback { binding.recyclerView.adapter?.notifyDataSetChanged() }
    dialog.show(supportFragmentManager, dialogTag)
  }

  /**
   * Ranges from 0 to 3, one per non-empty field list; an unset list counts as empty through
   * orEmpty.
   */
  private fun getSpoofCount(): Int {
    var count = 0
    if (!debugManager.read(DebugFlags.HelloFields).orEmpty().isEmpty()) count++
    if (!debugManager.read(DebugFlags.SettingsFields).orEmpty().isEmpty()) count++
    if (!debugManager.read(DebugFlags.ActionRequestFields).orEmpty().isEmpty()) count++
    return count
  }
  /**
   * Edits the extra request fields for the three request groups.
   */
  private fun openRequestFieldsDialog() {
    val dialog = DebugFieldsBottomSheet.newInstance(
      debugManager.read(DebugFlags.HelloFields),
      debugManager.read(DebugFlags.SettingsFields),
      debugManager.read(DebugFlags.ActionRequestFields),
      object : DebugFieldsBottomSheet.Listener {
        override fun onSkip(dialog: BottomSheetDialogFragment) {
          dialog.dismiss()
        }

        // Each submitted list replaces the stored one; an empty list makes that group drop out of
        // getSpoofCount.
        override fun onSubmit(dialog: BottomSheetDialogFragment, helloFields: List<DebugField>, settingsFields: List<DebugField>, actionRequestsFields: List<DebugField>) {
          debugManager.dispatch(DebugActions.SetHelloFields(helloFields))
          debugManager.dispatch(DebugActions.SetSettingsFields(settingsFields))
          debugManager.dispatch(DebugActions.SetActionRequestFields(actionRequestsFields))
          dialog.dismiss()
        }
      }
    )
    dialog.setDismissCallback { binding.recyclerView.adapter?.notifyDataSetChanged() }
    dialog.show(supportFragmentManager, dialogTag)
  }
  /**
   * Either 0 or 1, depending on whether any remote config field is stored.
   */
  private fun getRemoteConfigCount(): Int {
    var count = 0
    if (!debugManager.read(DebugFlags.RemoteConfigFields).orEmpty().isEmpty()) count++
    return count
  }

  private fun openRemoteConfigDialog() {
    val dialog = ExtraFieldsDialog.newInstance(
      debugManager.read(DebugFlags.RemoteConfigFields),
      object : ExtraFieldsDialog.ExtraFieldsListener {
        override fun onCancel(dialog: BottomSheetDialogFragment) {
          dialog.dismiss()
        }

        // The field list may be null and is dispatched as is; getRemoteConfigCount treats null as
        // empty.
        override fun onSave(dialog: BottomSheetDialogFragment, fields: List<DebugField>?) {
          debugManager.dispatch(DebugActions.SetExtraFields(fields))
          dialog.dismiss()
        }
      }
    )
    dialog.setDismissCallback { binding.recyclerView.adapter?.notifyDataSetChanged() }
    dialog.show(supportFragmentManager, dialogTag)
  }

  /**
   * Ranges from 0 to 6: the two URLs count when not null or blank, and each zoom and tile size
   * value counts unless it equals -1.
   */
  private fun getMapCount(): Int {
    var count = 0
    if (!debugManager.read(DebugFlags.TileUrl).isNullOrBlank()) count++
    if (debugManager.read(DebugFlags.MinZoom) != -1) count++
    if (debugManager.read(DebugFlags.MaxZoom) != -1) count++
    if (debugManager.read(DebugFlags.MaxRenderingZoom) != -1) count++
    if (debugManager.read(DebugFlags.TileSize) != -1) count++
    if (!debugManager.read(DebugFlags.StyleUrl).isNullOrBlank()) count++
    return count
  }

  /**
   * Ranges from 0 to 4; caching counts whenever its flag is not exactly true, so both false and
   * unset add one.
   */
  private fun getLocationCount(): Int {
    var count = 0
    if (debugManager.read(DebugFlags.MockLocationEnabled) == true) count++
    if ((debugManager.read(DebugFlags.LocationDelay) ?: 0L) != 0L) count++
    if (debugManager.read(DebugFlags.LocationCaching) != true) count++
    if (debugManager.read(DebugFlags.SkipLocationAvailability) == true) count++

    return count
  }

  /**
   * Returns 1 when VoIP is disabled and 0 otherwise.
   */
  fun getVoIpState(): Int =
    if (debugManager.read(DebugFlags.VoIpDisabled) == true) 1 else 0

  /**
   * The sheet works with "enabled" while the flag stores "disabled", so an unset flag opens with
   * VoIP enabled.
   */
  fun openVoIpDialog() {
    val settingsDialog = VoIpDebugBottomSheet.create(
      debugManager.read(DebugFlags.VoIpDisabled) != true,
      object : VoIpDebugBottomSheet.VoIpListener {
        override fun onDismissRequested(dialog: BottomSheetDialogFragment) {
          dialog.dismiss()
        }

        // Stored through an enable action, which the VoIpDisabled flag read above reflects.
        override fun onVoIpToggleSaved(dialog: BottomSheetDialogFragment, enableVoIp: Boolean) {
          debugManager.dispatch(
            DebugActions.SetVoIpEnabled(enableVoIp)
          )
          dialog.dismiss()
        }
      }
    )
    settingsDialog.setDismissCallback {binding.recyclerView.adapter?.notifyDataSetChanged() }
    settingsDialog.show(supportFragmentManager, dialogTag)
  }
}
