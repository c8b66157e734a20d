/*
 * A full-screen viewer for one photo. start() packs the URL and title into the intent and, when a
 * view is given, adds a shared-element transition under a fixed name that onCreate also gives to
 * the photo view. onCreate shows a cached bitmap at once, or shows progress and loads the photo in
 * the lifecycle scope, which cancels the load if the screen is destroyed.
 */
package com.priravik.priravik.feature.photo

import analytics.ScreenInfo
import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import app.databinding.ActivityViewPhotoBinding
import kotlinx.coroutines.launch

/**
 * Shows one photo full screen, with its title; the photo comes from the picture cache (loading it
 * when it is not there yet).
 */
class ViewPhotoActivity : ViewPhotoActivityBase() {

    companion object {
        private const val EXTRA_URL = "extra_photo_url"
        private const val EXTRA_TITLE = "extra_photo_title"
        private const val TRANSITION_NAME = "view_photo_transition"

        fun start(activity: Activity, url: String, title: String?, transitionView: View?) {
            val intent = Intent(activity, ViewPhotoActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
            // Without a transition view the options are null, and the activity opens with its
            // default animation.
            val options = transitionView?.let {
                it.transitionName = TRANSITION_NAME
                ActivityOptions.makeSceneTransitionAnimation(activity, it, TRANSITION_NAME).toBundle()
            }
            activity.startActivity(intent, options)
        }
    }

    private lateinit var binding: ActivityViewPhotoBinding

    override fun getSession(): ScreenInfo = ScreenInfo("ViewPhotoActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityViewPhotoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Using the same name as start() lets the system match this view with the tapped one for
        // the transition.
        binding.photo.transitionName = TRANSITION_NAME
        binding.photo.scaleType = ImageView.ScaleType.FIT_CENTER
        binding.title.text = intent.getStringExtra(EXTRA_TITLE)
        // finishAfterTransition plays the shared transition in reverse before closing.
        binding.close.setOnClickListener { finishAfterTransition() }

        val url = intent.getStringExtra(EXTRA_URL)
        val cached = pictureCache.getCached(url)
        if (cached != null) {
            binding.photo.setImageBitmap(cached)
        } else {
            binding.progress.visibility = View.VISIBLE
            lifecycleScope.launch {
                val bitmap = pictureCache.load(url)
                // Progress is hidden whether or not the load succeeded, and a null bitmap leaves
                // the photo empty.
                binding.progress.visibility = View.GONE
                if (bitmap != null) binding.photo.setImageBitmap(bitmap)
            }
        }
    }
}
