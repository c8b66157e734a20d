package com.priravik.priravik.feature.cities

import analytics.ScreenInfo
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import app.model.CountryInfo
import com.priravik.priravik.feature.core.BaseActivity

/**
 * The country and city picker. Extras: DENY_CLOSE (no way back without a pick), ONLY_COUNTRIES
 * (countries with phone codes, for the login), CHANGE_CITY, DISABLE_ANALYTICS, COUNTRY_PHONE_CODE
 * and COUNTRY_MCC. A picked country comes back as EXTRA_COUNTRY_INFO; a picked city becomes the
 * account's city.
 */
class CitiesActivity : BaseActivity() {

    private val denyClose: Boolean
        get() = intent?.getBooleanExtra("DENY_CLOSE", false) ?: false

    override fun getAnalyticsScreen(): ScreenInfo = ScreenInfo("CitiesActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        if (!setContentViewSafely(container)) return
        if (savedInstanceState == null) {
            val onlyCountries = intent?.getBooleanExtra("ONLY_COUNTRIES", false) ?: false
            val fragment = CitiesFragment.create(showCountryCode = onlyCountries)
            fragment.arguments = (fragment.arguments ?: Bundle()).apply { intent?.extras?.let { putAll(it) } }
            supportFragmentManager.beginTransaction().replace(container.id, fragment).commit()
        }
    }

    fun onCountryInfoPicked(countryInfo: CountryInfo) {
        setResult(Activity.RESULT_OK, Intent().putExtra("EXTRA_COUNTRY_INFO", countryInfo))
        finish()
    }

    /** 0 means the account's own city was picked again: nothing changes. */
    fun onCityPicked(cityId: Int) {
        if (cityId != 0) {
            authPresenter.changeCity(cityId, intent?.getBooleanExtra("CHANGE_CITY", false) ?: false)
        }
        setResult(Activity.RESULT_OK, Intent().putExtra("EXTRA_CITY_ID", cityId))
        finish()
    }

    override fun onBackPressed() {
        if (denyClose) return
        super.onBackPressed()
    }
}
