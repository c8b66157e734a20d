package app.auth

import android.content.Context
import android.net.Uri
import androidx.core.os.bundleOf
import app.interactor.AddressesInteractor
import debug.DebugManager
import app.interactor.LocationTracker
import app.interactor.NavigateInteractor
import app.interactor.OrderController
import app.interactor.SessionRepository
import app.interactor.SettingsInteractor
import app.interactor.TripRepository
import app.model.City
import app.model.User
import app.neworder.NewOrderController
import app.notification.UiUtils
import app.login.LoginResponse
import app.model.UserProfile
import com.priravik.priravik.exceptions.AuthException
import com.priravik.priravik.feature.auth.AuthView
import com.priravik.priravik.feature.core.Presenter
import com.priravik.priravik.feature.login.LoginActivity
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AuthPresenterImpl(
		private val context: Context?,
		private val settingsInteractor: SettingsInteractor,
		private val authInteractor: SessionRepository,
		private val suggestAddressInteractor: LocationTracker,
		private val orderInteractor: OrderController,
		private val tripsInteractor: TripRepository,
		private val navigateInteractor: NavigateInteractor,
		private val addressInteractor: AddressesInteractor,
		private val debugManager: DebugManager,
		private val newOrderController: NewOrderController
) : Presenter<AuthView>(), AuthPresenter {

	override var isRestarting: Boolean = false
	override var notifyOnStart: Boolean = true

	private var cachedAccount: User? = null
	private var authInProgress: Boolean = false

	override fun refreshAuth(notify: Boolean) {
		authInteractor.subscribe(this, notify)
	}

	override fun onAuthError(ex: Exception) {
		scope.launch {

			// The login screen opens only for an AuthException that arrives while no auth request
			// is pending. The error is passed to the view in every case.
			val wasInProgress = authInProgress
			authInProgress = false
			if (!wasInProgress && ex is AuthException) {

				if (context != null) {
					// The login screen is not opened again when LoginActivity is already on top.
					if (!UiUtils.helpers.isActivityOnTop(context, LoginActivity::class.java)) {

					val user = ex.user

					// Navigation needs a user from the exception. The promocode flag falls back to
					// false when the response or profile is missing.
					user?.let {

					val myProfile = ex.response
					val promocodeAvailable = myProfile?.getProfile()?.isPromocodeAvailable() ?: false

					navigateInteractor.navigate("LOGIN",
							bundleOf("user" to user,
									"promocode_available" to promocodeAvailable,
									"disable_back_button_extra" to true))
						}
					}
				}
			}

			launchWhenViewActive { showAuthError(ex) }
		}
	}

	override suspend fun resetAuthData(forgotUer: Boolean, clearCountries: Boolean, clearCachedTrips: Boolean) {
		authInteractor.logout(forgotUer, clearCountries)
		orderInteractor.clearOrder()
		// The order is always cleared. Trips and their cache are cleared only on request; a kept
		// user's trips are then loaded again (the socket stays up, so no new hello brings them).
		if (clearCachedTrips) {
			tripsInteractor.clearTrips()
			tripsInteractor.clearCache()
			if (!forgotUer) tripsInteractor.getTrips(true, true, true)
		}
	}

	override fun createOrderFromFavorite(id: Long) {
		scope.launch(Dispatchers.IO) {
			suggestAddressInteractor.cancel()
			orderInteractor.createOrderFromFavorite(id)
		}
	}

	override fun detach() {
		authInteractor.removeListener(this)
	}

	override fun getAccount(): User {
		return cachedAccount ?: authInteractor.getAccount()
	}

	override fun getProfile(): UserProfile? {
		return authInteractor.getNetworkState()
	}

	override fun changeCity(cityId: Int?, skipCheckOrder: Boolean) {
		// Not in the screen's scope: the city picker asks for the change and closes at once, and
		// its end would cut the change short (the order kept in the old city).
		GlobalScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }) {
			// The city is loaded first, so that the map, which follows a cleared order to the
			// account's city, finds the new one. The order survives a city change only if it is
			// still valid, no new order is active and the check is not skipped.
			authInteractor.loadCity(cityId)

			if (isNewOrderActive() || skipCheckOrder || !orderInteractor.isOrderValid()) {
				orderInteractor.clearOrder()
				suggestAddressInteractor.reset()
			}
		}
	}

	override fun notifyHelloReceived(helloReceived: Boolean) {
		authInteractor.setHelloReceived(helloReceived)
	}

	override fun isAuthorized(): Boolean {
		return authInteractor.isConnected()
	}

	override fun isNewOrderActive(): Boolean {
		return newOrderController.isActive()
	}

	override fun deepLinkHandled(action: String, uri: Uri?) {
		launchWithView(scope) { handleDeepLink(action, uri) }
	}

	override fun getUserInfo(): LoginResponse? {
		return authInteractor.getTrackingData()
	}

	override fun onAuth() {
		scope.launch(Dispatchers.IO) {
			authInProgress = false
			authInteractor.setAccount(authInteractor.getAccount())

			launchWithView(scope) {
				onAuthorized()

				// Fields required everywhere take precedence over strict profile fields
				val fields = getUserInfo()?.getFields()?.filter { it.getPlace() == "everywhere" }?.takeIf { it.isNotEmpty() }
						?: getUserInfo()?.getFields()?.filter { it.getPlace() == "profile" && it.getMode() == "strict" }

				// Profile fields open the required-profile screen only while connected and with
				// the login screen not on top.
				if (authInteractor.isConnected() && !fields.isNullOrEmpty() &&
						context != null && !UiUtils.helpers.isActivityOnTop(context, LoginActivity::class.java))
					navigateInteractor.navigate("REQUIRED_PROFILE", bundleOf("EXTRA_FIELDS" to fields))
			}
		}
	}

	override fun logout() {
		authInteractor.clearSession()
	}

	override fun auth(account: User?, reason: String?) {
		scope.launch(Dispatchers.IO) {
			// Any reason other than "manual", null included, drops the current order and address
			// suggestions before authenticating.
			if (reason != "manual") {
				orderInteractor.clearOrder()
				suggestAddressInteractor.reset()
			}

			// Setting this before the request makes onAuthError skip the login redirect until
			// onAuth or onAuthError clears it.
			authInProgress = true
			authInteractor.auth(account, reason)
		}
	}

	override fun updateView() {
		super<AuthPresenter>.updateView()
	}

	override fun suggestCity(city: City, fromPoint: Boolean) {
		launchWithView(scope) {
			// This falls back to changeCity(null) only for a point-based suggestion that the view
			// did not show.
			if (!showCitySuggestion(city, fromPoint) && fromPoint) {
				scope.launch {
					authInteractor.changeCity(null)
				}
			}

		}
	}

	override fun settings(onComplete: (() -> Unit)?) {
		scope.launch(Dispatchers.IO) {
			settingsInteractor.loadSettings()
			// The callback runs on the IO dispatcher, not the main thread.
			onComplete?.invoke()
		}
	}
}
