/*
 * Hosts the trip-binding screen and returns the user's choice to the calling activity as its
 * result. BindTripFragment reports through Callbacks. A chosen trip finishes with RESULT_OK and
 * the trip id under "bound_ride_id_extra". Finding no trips finishes with RESULT_OK and no data,
 * so the caller tells the two cases apart by whether the extra is present. The toolbar's up button
 * finishes without setting a result.
 */
package com.priravik.priravik.feature.feedback.bindtrip

import analytics.ScreenInfo
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import app.ext.ViewUtils
import com.priravik.base.R
import app.databinding.ActivityBindTripBinding

class BindTripActivity : BaseBindTripActivity(), BindTripFragment.Callbacks {

    private lateinit var binding: ActivityBindTripBinding

    override fun getSession() = ScreenInfo("BindTripActivity")

    override fun onTripSelected(tripId: Long) {
        setResult(
                Activity.RESULT_OK,
                Intent().apply { putExtra("bound_ride_id_extra", tripId) }
        )
        finish()
    }

    override fun onNoTripsFound() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBindTripBinding.inflate(layoutInflater)
        // When setContentViewSafely returns false, the rest of setup is skipped and the toolbar
        // stays unconfigured.
        if (!setContentViewSafely(binding.root)) {
            return
        }

        setSupportActionBar(binding.toolbarLayout.toolbar)

        val ab: ActionBar? = supportActionBar
        ab?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            ViewUtils.setupHomeIndicator(this, this@BindTripActivity)
            setHomeActionContentDescription(R.string.back)
            setTitle(R.string.bind_ride)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
