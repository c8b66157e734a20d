/*
 * Holds a profile snapshot in an OrderSnapshotHolder and fills it from server calls and login
 * data. Field edits are not applied at once: each setter queues a lambda that later mutates
 * whatever profile is in the snapshot. The queue is run and emptied by applyChanges, which
 * saveProfile and verifyCpf use before storing the result.
 */
package app.interactor

import app.login.LoginResponse
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.struct.SuccessMessageResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.model.Profile
import app.repository.OrderSnapshotHolder
import app.repository.SessionStorage

class ProfileInteractorImpl(private val authDataRepository: SessionStorage, private val profileRepository: OrderSnapshotHolder, private val serverApi: PriravikApi) : BaseRepository(), ProfileEditor {

	/**
	 * Queued edits run in insertion order, so a later setter for the same field wins; each lambda
	 * does nothing when the profile is null.
	 */
	private val pendingChanges = mutableListOf<(Profile?) -> Unit>()

	override suspend fun checkProfile(): Boolean {
		return withContext(Dispatchers.IO) {
			// A null response counts as failure and yields false.
			serverApi.deleteAccount()?.success ?: false
		}
	}

	override fun setEnabled(enabled: Boolean) {
		pendingChanges.add({ profile ->
			profile?.marketingConsent = if (enabled) 1 else 0
		})
	}

	override suspend fun loadProfile(): Profile? {
		return withContext(Dispatchers.IO) {
			val profile = serverApi.getProfile()
			if (profile != null) {
				val loginResponse = authDataRepository.getLoginResponse()
				// Status 1 maps to verified; any other value or a missing login response gives
				// false.
				profile.isIdentityVerified = loginResponse?.userProfile?.identityStatus == 1
				profile.isPhoneVerified =  loginResponse?.userProfile?.phoneStatus == 1
				profile.isPromoSubscribed = loginResponse?.userProfile?.marketingConsent ?: false
			}
			// Overwrites the snapshot even when the server returned null.
			profileRepository.snapshot = profile
			profile
		}
	}

	override suspend fun confirm(code: String): SuccessMessageResponse {
		return withContext(Dispatchers.IO) {
			serverApi.confirmPhone(code) ?: SuccessMessageResponse()
		}
	}

	override fun setName(name: String?) {
		pendingChanges.add({ profile ->
			profile?.setName(name)
		})
	}

	override fun setFullName(surname: String?, name: String?, patronymic: String?) {
		pendingChanges.add({ profile ->
			profile?.setSurname(surname)
			profile?.setName(name)
			profile?.setPatronymic(patronymic)
		})
	}

	override fun setLoginResponse(loginResponse: LoginResponse?) {
		// A null login response leaves the current snapshot untouched.
		if (loginResponse != null) {
			profileRepository.snapshot = Profile(loginResponse)
		}
	}

	override suspend fun saveProfile(force: Boolean): SuccessMessageResponse? {
		return withContext(Dispatchers.IO) {
			// The queue is emptied here, so edits are lost even if the server call below fails.
			val profile = applyChanges()
			// With no snapshot, nothing is sent and null is returned.
			val response = profile?.let { serverApi.updateProfile(profile, force) }
			if (response?.success == true) {
				profileRepository.snapshot = profile
			}
			response
		}
	}

	override fun setPatronymic(patronymic: String?) {
		pendingChanges.add({ profile ->
			profile?.setPatronymic(patronymic)
		})
	}

	override fun setSurname(surname: String?) {
		pendingChanges.add({ profile ->
			profile?.setSurname(surname)
		})
	}

	override fun setGender(gender: String?) {
		pendingChanges.add({ profile ->
			profile?.setGender(gender)
		})
	}

	override fun reset() {
		pendingChanges.clear()
	}

	override fun setBirthday(birthday: String?) {
		pendingChanges.add({ profile ->
			profile?.setBirthday(birthday)
		})
	}

	override fun setIdentity(identity: String?) {
		pendingChanges.add({ profile ->
			profile?.setIdentity(identity)
		})
	}

	suspend fun applyChanges(): Profile? {
		return withContext(Dispatchers.IO) {
			val profile = profileRepository.snapshot
			pendingChanges.forEach { action ->
				action.invoke(profile)
			}
			pendingChanges.clear()
			profile
		}
	}

	override fun setEmail(email: String?) {
		pendingChanges.add({ profile ->
			profile?.setEmail(email)
		})
	}

	override suspend fun verifyCpf(identity: String, birthday: String): SuccessMessageResponse? {
		return withContext(Dispatchers.IO) {
			val result = serverApi.updateIdentity(identity, birthday)
			if (result?.success == true) {
				// Also applies any edits queued earlier, not just these two.
				setIdentity(identity)
				setBirthday(birthday)
				profileRepository.snapshot = applyChanges()
			}
			result
		}
	}

	/**
	 * Unlike applyChanges, this runs the queued edits without clearing the queue, so a later
	 * applyChanges runs them again on the same snapshot.
	 */
	override fun getCachedProfile(withChanges: Boolean): Profile? {
		val profile = profileRepository.snapshot
		if (withChanges) {
			pendingChanges.forEach { f ->
				f.invoke(profile)
			}
		}
		return profile
	}
}
