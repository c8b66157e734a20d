/*
 * Shows the notifications list from NotificationsViewModel, or a login prompt when the user is not
 * authorized. onCreate inflates the layout, reports the push click to analytics, builds the views
 * and connects the ViewModel's LiveData to the adapter. onStart chooses between the auth and
 * content containers, loads notifications when signed in, and subscribes to the picture cache
 * until onStop. Adapter callbacks send read marks and deletions back to the ViewModel, and a
 * deletion can be undone from a snackbar. A placeholder image is put into whichever container is
 * in use and is retried through onUpdate when the cache changes.
 */
package com.priravik.priravik.feature.notifications

import app.model.DialogButton
import app.model.PushMessage
import app.ext.ViewUtils
import app.analytics.PushAnalytics
import analytics.ScreenInfo
import images.ImagePlaceholders
import com.priravik.priravik.feature.core.BaseActivity
import com.priravik.priravik.feature.other.web.WebViewActivity
import com.google.android.material.snackbar.Snackbar
import androidx.lifecycle.lifecycleScope
import listeners.UpdateListener
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.priravik.base.R
import com.priravik.priravik.feature.login.LoginActivity
import kotlinx.coroutines.launch
import app.databinding.ActivityNotificationsBinding
import app.databinding.NotificationsAuthBinding
import app.databinding.NotificationsEmptyBinding
import app.databinding.NotificationsLoadingBinding
import app.databinding.ToolbarContainerBinding
import javax.inject.Inject

class NotificationsActivity : BaseActivity(), UpdateListener {
    private lateinit var binding: ActivityNotificationsBinding
    @Inject
    lateinit var notificationAnalytics: PushAnalytics

    private lateinit var notificationsAdapter: NotificationsAdapter
    /**
     * The launcher is registered while the activity is being constructed, because AndroidX only
     * allows registration before the activity is started. Returning from login triggers onStart
     * again, and onStart checks authorization anew.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onLoginResult)
    private val viewModel by viewModels<NotificationsViewModel>()

    override fun getAnalyticsScreen(): ScreenInfo {
        return ScreenInfo("NotificationsActivity");
    }

    override fun initViews() {
        super.initViews()

        setToolbar(binding.toolbarLayout.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            ViewUtils.setupActionBar(this, this@NotificationsActivity)
            setHomeActionContentDescription(R.string.back)
            setTitle(R.string.Notifications)
        }

        binding.rvNotifications.apply {
            layoutManager = LinearLayoutManager(this@NotificationsActivity)
            // The adapter starts with an empty list. Its items arrive later from the notifications
            // observer in onCreate.
            notificationsAdapter = NotificationsAdapter(
                this@NotificationsActivity,
                pictureCache,
                ArrayList(),
                callbacks = object : NotificationsAdapter.NotificationCallbacks {
                    override fun onHeaderTapped() {}
                    // A null notification is ignored. Otherwise the item is marked read as soon as
                    // the adapter reports it as loaded.
                    override fun onNotificationLoaded(notification: PushMessage?) {
                        notification?.let { viewModel.markNotificationRead(it) }
                    }

                    override fun onButtonTapped(notification: PushMessage?, button: DialogButton?) {
                        // isNullOrBlank is true for a null button or a null URL, so
                        // WebViewActivity opens only for a non-blank URL.
                        if (!button?.url.isNullOrBlank()) {
                            startActivity(Intent(this@NotificationsActivity, WebViewActivity::class.java).putExtra("web_url", button?.url))
                        }
                    }

                    override fun onRefresh() {
                        // The launch runs on lifecycleScope, so the full refresh is dropped once
                        // the activity is destroyed.
                        lifecycleScope.launch {
                            notificationsAdapter.notifyDataSetChanged()
                        }
                    }

                    override fun onNotificationDismissed(notification: PushMessage?) {
                        // The item is deleted right away. The snackbar action passes the same
                        // captured item to cancelDeletion. If makeSnackbar returns null, the safe
                        // calls skip both the action and show.
                        notification?.let { deleted ->
                            viewModel.deleteNotification(deleted)
                            makeSnackbar(getString(R.string.NotificationDeleted), Snackbar.LENGTH_LONG)
                                ?.setAction(getString(R.string.CancelRide)) {
                                    viewModel.cancelDeletion(deleted)
                                }
                                ?.show()
                        }
                    }
                })
            adapter = notificationsAdapter
        }

        binding.rvNotifications.setEmptyView(binding.emptyContainer.root, true)
        binding.emptyContainer.emptyText.setText(R.string.notifications_auth_text);

        // Sets up the loading view with five items and attaches it to the list.
        binding.loadingLayout.root.setupItems(5, container = binding.loadingLayout.loadingView)
        binding.rvNotifications.setLoadingView(binding.loadingLayout.root)

        binding.authContainer.authText.setText(R.string.notifications_auth_text)

        updateEmptyImage()
    }

    override fun onError(e: Exception?) {
        super.onError(e)
        showSnackbar(getString(R.string.ProgramErrorMsg), 0)
    }

    private fun updateEmptyImage() {
        // Only one view gets the image: the empty-list image when signed in, the auth image
        // otherwise. This matches the container that onStart makes visible.
        if (authPresenter.isAuthorized()) {
            loadImageInto(binding.emptyContainer.emptyImage)
        } else {
            loadImageInto(binding.authContainer.authImage)
        }
    }

    private fun loadImageInto(imageView: ImageView) {
        // With no placeholder URL, the bundled default image is shown. An uncached URL hides the
        // view and starts a load, and onUpdate retries once the cache changes.
        authPresenter.loginResponse?.placeholders?.url?.let { url ->
            if (pictureCache.contains(url)) {
                val bitmap = pictureCache.get(url)
                imageView.setImageBitmap(bitmap)
                ViewUtils.show(imageView)
            } else {
                ViewUtils.hide(imageView)
                // The loaded bitmap reaches the view only through onUpdate, which fires only while
                // this activity is registered with the cache, between onStart and onStop.
                lifecycleScope.launch { pictureCache.load(url) }
            }
        } ?: run {
            imageView.setImageResource(ImagePlaceholders.getResource(ImagePlaceholders.Type.Screen.Empty.Default))
            ViewUtils.show(imageView)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNotificationsBinding.inflate(layoutInflater)

        // If the content view cannot be set, setup stops here, so no views are initialized and no
        // observers are attached.
        if (!setContentViewSafely(binding.root)) {
            return
        }

        setEnabled(false)

        // Reports the intent that launched this screen. onNewIntent does the same for intents
        // delivered to an existing instance.
        notificationAnalytics.onPushClick(intent)

        initViews()

        // The ViewModel follows this activity's lifecycle until onDestroy removes it.
        lifecycle.addObserver(viewModel)
        viewModel.notifications.observe(this) {
            // The ViewModel must not post null here. The list is copied into a new mutable list
            // before it goes to the adapter.
            notificationsAdapter.setItems(it!!.toMutableList())
        }
        viewModel.updatedNotification.observe(this) {
            notificationsAdapter.updateItem(it!!)
        }
        // Any refreshEvent emission closes the screen.
        viewModel.refreshEvent.observe(this) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(viewModel)
        // Unregisters the launcher so it keeps no callback after destruction.
        resultLauncher.unregister()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        notificationAnalytics.onPushClick(intent)
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        when (item.itemId) {
            // The Up button simply finishes this activity.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Cache callbacks are delivered only while the activity is started. onStop removes the
        // listener.
        pictureCache.addListener(this)

        // Authorization is checked on every start, so signing in on LoginActivity and coming back
        // shows the content and loads notifications.
        if (authPresenter.isAuthorized()) {
            ViewUtils.hide(binding.authContainer.authContainer)
            ViewUtils.show(binding.contentContainer)
            // Clears the login click handler, because the auth container is hidden while signed
            // in.
            binding.authContainer.loginButton.setOnClickListener(null)
            viewModel.loadNotifications()
        } else {
            ViewUtils.show(binding.authContainer.authContainer)
            ViewUtils.hide(binding.contentContainer)
            binding.authContainer.loginButton.setOnClickListener { launchLogin(it) }
        }
    }

    override fun onStop() {
        super.onStop()
        pictureCache.removeListener(this)
    }

    // Reloads the placeholder image once the picture cache has changed
    override fun onUpdate() {
        updateEmptyImage()
    }

    private fun onLoginResult(result: ActivityResult) {}
    /**
     * The clicked view is not used. Login is started through the registered launcher.
     */
    private fun launchLogin(view: View) {
        resultLauncher.launch(LoginActivity.createIntent(this))
    }

    companion object
}
