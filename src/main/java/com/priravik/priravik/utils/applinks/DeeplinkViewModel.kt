package com.priravik.priravik.utils.applinks

import android.net.Uri
import androidx.lifecycle.A_2
import androidx.lifecycle.LiveData
import com.priravik.priravik.feature.core.BaseViewModel

class DeeplinkViewModel: BaseViewModel() {

    private val mutableUri = A_2<Uri?>()

    /**
     * Callers observe a read-only view; only setUri and clearUri change the value.
     */
    val uri = mutableUri as LiveData<Uri?>

    fun setUri(uri: Uri) {
        mutableUri.q(uri)
    }

    fun clearUri() {
        mutableUri.q(null)
    }
}
