/*
 * Holds the latest deep link URI as LiveData: setUri publishes a link to observers, and clearUri
 * resets the value to null.
 */
package com.priravik.priravik.utils.applinks

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.LiveData
import com.priravik.priravik.feature.core.BaseViewModel

class DeeplinkViewModel: BaseViewModel() {

    private val mutableUri = MutableLiveData<Uri?>()

    val uri = mutableUri as LiveData<Uri?>

    fun setUri(uri: Uri) {
        mutableUri.setValue(uri)
    }

    fun clearUri() {
        mutableUri.setValue(null)
    }
}
