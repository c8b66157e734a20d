/*
 * The profile host activity, driven by ProfileActivityViewModel. On first creation it asks the
 * model to open the profile or go to login. It reacts to the model's events by adding
 * ProfileFragment, starting LoginActivity, showing progress or closing. It also serves as the
 * fragment's callbacks: saving checks whether the profile is complete, and cancelling closes the
 * screen.
 */
package com.priravik.priravik.feature.profile

import analytics.ScreenInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import app.analytics.ProfileAnalytics
import app.databinding.ActivityProfileBinding
import com.priravik.base.R
import com.priravik.priravik.feature.login.LoginActivity
import javax.inject.Inject

/**
 * The profile screen: hosts [ProfileFragment] for signed-in users, sends everyone else to login,
 * and offers log out.
 */
class ProfileActivity : ProfileBaseActivity(), ProfileFragment.Callbacks {

    @Inject
    lateinit var profileAnalytics: ProfileAnalytics

    private lateinit var binding: ActivityProfileBinding
    private val viewModel: ProfileActivityViewModel by viewModels()

    override fun getSession(): ScreenInfo = ScreenInfo("ProfileActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        // If the content view cannot be set, the rest of the setup is skipped.
        if (!setContentViewSafely(binding.root)) return
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeActionContentDescription(R.string.back)
        }

        viewModel.openProfile.observe(this) {
            // The fragment is added only when the container is empty, so a repeated event or a
            // restored fragment does not lead to a second one.
            if (supportFragmentManager.findFragmentById(R.id.profileContainer) == null) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.profileContainer, ProfileFragment.newInstance(callbacks = this))
                    .commit()
            }
        }
        viewModel.navigateToLogin.observe(this) {
            startActivity(LoginActivity.createIntent(this))
            // Finishing removes the profile screen, so going back from login does not return to
            // it.
            finish()
        }
        viewModel.loading.observe(this) { onLoading(it == true) }
        viewModel.profileUpdated.observe(this) {
            (supportFragmentManager.findFragmentById(R.id.profileContainer) as? ProfileFragment)?.onDisplay()
        }
        viewModel.profileCompletion.observe(this) { completed -> if (completed == true) finish() }

        // After re-creation the restored fragment and view model are kept, and the opening
        // navigation is not asked for again.
        if (savedInstanceState == null) viewModel.openProfileOrLogin()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.action_logout, Menu.NONE, R.string.Logout)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        R.id.action_logout -> {
            viewModel.logout()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onSaved() {
        // The screen closes only if the model then reports through profileCompletion that the
        // profile is complete.
        viewModel.checkProfileCompletion()
    }

    override fun onCancelled() {
        finish()
    }

    /** The info dialog follows the account's deletion: the app logs out to login. */
    override fun onInfoDismissed() = viewModel.logout()

    override fun onLoading(loading: Boolean) {
        binding.progress.visibility = if (loading) android.view.View.VISIBLE else android.view.View.GONE
    }

    override fun onFinish() {
        finish()
    }
}
