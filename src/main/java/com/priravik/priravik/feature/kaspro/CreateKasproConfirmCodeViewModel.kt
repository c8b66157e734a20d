/*
 * Checks the confirmation code on the server and creates the wallet profile from the given names
 * only when that check reports success. It reports progress, errors and the created state through
 * the live values that callers observe. confirm posts loading true first, then loading false
 * before either an error or the created state.
 */
package com.priravik.priravik.feature.kaspro

import androidx.lifecycle.LiveData
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.feature.core.BaseViewModel
import kaspro.KasproState
import kotlinx.coroutines.launch
import livedata.SingleLiveEvent

/**
 * The confirm-code step of the wallet: the code sent to the phone is checked, then the wallet is
 * created with the name from the personal-info step.
 */
internal class CreateKasproConfirmCodeViewModel(
    private val serverApi: PriravikApi,
) : BaseViewModel() {

    private val loading = SingleLiveEvent<Boolean>()
    val loadingLive: LiveData<Boolean> = loading

    private val error = SingleLiveEvent<String?>()
    val errorLive: LiveData<String?> = error

    private val created = SingleLiveEvent<KasproState>()
    val createdLive: LiveData<KasproState> = created

    fun confirm(code: String, firstName: String?, surname: String?, fallbackError: String) {
        // A blank code returns before any call, so nothing is posted for it.
        if (code.isBlank()) return
        launch {
            loading.postValue(true)
            // runCatching turns a thrown call into null, which the check below handles like a
            // failed answer.
            val check = runCatching { serverApi.checkCode(null, code) }.getOrNull()
            // Anything but success == true stops here and the wallet is not created; the server's
            // message is shown when it gave one, otherwise fallbackError.
            if (check?.success != true) {
                loading.postValue(false)
                error.postValue(check?.message ?: fallbackError)
                return@launch
            }
            val wallet = runCatching { serverApi.createProfile(firstName, surname) }.getOrNull()
            loading.postValue(false)
            // A thrown or null creation has no server message, so only fallbackError is shown.
            if (wallet == null) error.postValue(fallbackError) else created.postValue(wallet)
        }
    }
}
