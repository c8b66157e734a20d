package com.priravik.priravik

import com.appsflyer.AppsFlyerConversionListener
import timber.log.Timber

/**
 * The conversion listener given to AppsFlyer at start. Attribution deep links are handled by the
 * main screen's own listener; this one only records what AppsFlyer reports.
 */
class AppsFlyerListener : AppsFlyerConversionListener {
    override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
        Timber.tag(TAG).d("conversion data: %s", data)
    }

    override fun onConversionDataFail(error: String?) {
        Timber.tag(TAG).w("conversion data failed: %s", error)
    }

    override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
        Timber.tag(TAG).d("app open attribution: %s", data)
    }

    override fun onAttributionFailure(error: String?) {
        Timber.tag(TAG).w("attribution failed: %s", error)
    }

    private companion object {
        const val TAG = "AppsFlyer"
    }
}
