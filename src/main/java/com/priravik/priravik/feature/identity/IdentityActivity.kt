/*
 * Runs an identity form screen. The view model's LiveData drive what is shown: a non-scrolling
 * list of form items, loader and scrim states, error snackbars, and the final result code. Tapping
 * an item opens an input or photo-choice dialog built by the view model. The gallery picker and
 * camera are launched through result launchers registered in onCreate, and their results go back
 * into the view model's upload methods. Analytics calls run alongside most user actions.
 */
package com.priravik.priravik.feature.identity

import com.priravik.priravik.feature.core.BaseActivity
import app.analytics.OrderScreenEvents
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.priravik.priravik.ui.widgets.TextAccentButton
import app.databinding.ActivityIdentityBinding
import dialog.SelectionDialog
import extensions.hide
import extensions.setVisible
import extensions.show
import kotlinx.coroutines.launch
import analytics.ScreenInfo
import app.model.AuthResponse
import app.model.AuthResponse.FormSection.EditType
import app.model.KeyValue
import navigation.ActivityNavigator
import javax.inject.Inject
import app.notification.DimensionUtils
import app.notification.UiUtils

/**
 * Also implements ActivityNavigator through the toolbar, header and title overrides at the end of
 * the class.
 */
class IdentityActivity : BaseActivity(), ActivityNavigator {

    @Inject
    lateinit var analytics: OrderScreenEvents

    /**
     * Both factories store the trigger under the same "extraTrigger" key, so the receiving code
     * reads one extra whichever factory built the intent.
     */
    companion object {
        /** The screen opened for a requirement of the given kind (agents, order, payment). */
        fun newIntent(
            context: Context,
            type: com.priravik.priravik.struct.IdentityRequirements.Requirement.Type?,
        ): Intent = Intent(context, IdentityActivity::class.java).putExtra(
            "extraTrigger",
            when (type) {
                // FOR_ORDER maps to Order and FOR_PAYMENT to Payment; a null type or any other
                // type falls through to Default.
                com.priravik.priravik.struct.IdentityRequirements.Requirement.Type.FOR_ORDER -> AuthResponse.Trigger.Order
                com.priravik.priravik.struct.IdentityRequirements.Requirement.Type.FOR_PAYMENT -> AuthResponse.Trigger.Payment
                else -> AuthResponse.Trigger.Default
            }.value()
        )

        /**
         * Returns null when context is null. When trigger is null, the extra is written as null
         * rather than falling back to Default as newIntent does.
         */
        fun createIntent(context: Context?, trigger: AuthResponse.Trigger? = null): Intent? {
            return context?.let {
                Intent(it, IdentityActivity::class.java).apply {
                    putExtra(/* name = */ "extraTrigger", trigger?.value())
                }
            }
        }
    }

    private lateinit var binding: ActivityIdentityBinding
    private val viewModel: IdentityViewModel by viewModels()

    /**
     * These stay null if onCreate returns before registration, which is why every use goes through
     * a safe call.
     */
    private var pickImageLauncher: ActivityResultLauncher<String>? = null
    private var takePictureLauncher: ActivityResultLauncher<Uri>? = null

    override fun getSession(): ScreenInfo = ScreenInfo("IdentityActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityIdentityBinding.inflate(layoutInflater)
        // If the content view cannot be set, setup stops here, so no launchers, view model init or
        // observers exist for this instance.
        if (!setContentViewSafely(binding.root)) return

        setEnabled(enable = false)

        // Result launchers must be registered before the activity reaches STARTED, so registration
        // happens here, ahead of the authorization check that may finish the activity.
        pickImageLauncher = registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri ->
            onPhotoPicked(uri)
        }

        takePictureLauncher = registerForActivityResult(
            ActivityResultContracts.TakePicture()
        ) { isTaken ->
            onPhotoTaken(isTaken)
        }

        // An unauthorized user leaves before init and initViews, so none of the LiveData observers
        // are attached.
        if (!authPresenter.isAuthorized()) {
            finish()
            return
        }

        viewModel.init(context = this, intent = intent)

        // loadInitial runs in a launched coroutine, so onIntentReceived on the next line can run
        // before it completes.
        launch {
            analytics.loadInitial()
        }
        analytics.onIntentReceived(intent)

        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both launchers use safe calls because they are null when onCreate stopped early.
        viewModel.clearCache(this)
        pickImageLauncher?.unregister()
        takePictureLauncher?.unregister()
    }

    /**
     * The back press is always reported to analytics, but it is ignored while the loader is
     * showing, so an in-flight operation cannot be abandoned.
     */
    override fun onBackPressed() {
        analytics.onStart()
        if (!binding.loaderBlock.loader.isLoaderShowing()) {
            setResult(ResultCodes.Canceled.code)
            finish()
        }
    }

    /**
     * Despite its name, true puts the title and button into a hidden start state: alpha 0, shifted
     * down 64dp, with the scrim shown. False animates them back into place. This is driven
     * directly by the loading flag.
     */
    private fun setContentVisible(visible: Boolean) {
        if (visible) {
            // Running animations are cancelled first so that an unfinished fade-in cannot
            // overwrite the reset alpha and offset.
            binding.titleContainer.animate().cancel()
            binding.button.animate().cancel()

            binding.titleContainer.alpha = 0f
            binding.titleContainer.translationY = DimensionUtils.dpToPx(this, 64).toFloat()

            binding.button.alpha = 0f
            binding.button.translationY = DimensionUtils.dpToPx(this, 64).toFloat()

            binding.scrim.show()
        } else {
            binding.titleContainer.animate().cancel()
            binding.button.animate().cancel()

            binding.titleContainer.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(250)
                .start()

            // The button uses 350ms against the title's 250ms, so it settles after the title.
            binding.button.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(350)
                .start()

            binding.scrim.hide()
        }
    }

    private fun setLoader(loading: Boolean, text: String?) {
        with(binding.loaderBlock.loader) {
            if (loading) {
                showLoader(this@IdentityActivity, text)
            } else {
                hideLoader(this@IdentityActivity)
            }
        }
    }

    private fun submitItems(items: List<IdentityAdapterItem>) {
        // Items are dropped silently if the adapter is not an IdentityAdapter, for example before
        // initViews has installed it.
        val adapter = binding.rvForm.adapter as? IdentityAdapter ?: return
        adapter.setItems(items)
    }

    override fun initViews() {
        super.initViews()
        setToolbar(binding.toolbar)
        setSupportActionBar(binding.toolbar)
        toolbar?.setNavigationOnClickListener { view -> handleNavigationClick(view) }

        UiUtils.helpers.tintLogo(binding.logo)

        binding.rvForm.apply {
            // Vertical scrolling is disabled and nested scrolling turned off, so the list lays out
            // every item instead of scrolling on its own.
            layoutManager = object : LinearLayoutManager(this@IdentityActivity) {
                override fun canScrollVertically() = false
            }

            isNestedScrollingEnabled = false
            // No item animator, so setItems updates appear without change animations.
            itemAnimator = null
            adapter = IdentityAdapter(
                callbacks = object : IdentityAdapter.OnItemClickListener {
                    override fun onItemClick(position: Int, item: IdentityAdapterItem) {
                        val activity = this@IdentityActivity
                        launch {
                            when (item.editType) {
                                EditType.Input -> {
                                    analytics.onItemSelected(position)
                                    // The current value passed in is the second element of
                                    // isCompleted, or null when isCompleted is null. If the view
                                    // model returns no panel, nothing is shown.
                                    viewModel.getInputPanel(
                                        context = activity,
                                        position = position,
                                        initValue = item.isCompleted?.second
                                    )?.show(supportFragmentManager, dialogTag())
                                }
                                EditType.Photo -> {
                                    viewModel.getImagePanel(
                                        context = activity,
                                        position = position
                                    )?.apply {
                                        // The dialog's own listener is kept and wrapped, so
                                        // selection reaches both analytics and the original
                                        // handler. For example, choosing a key/value at position 2
                                        // logs (2, value) and then forwards the same kv. Dismiss
                                        // is only forwarded.
                                        val originalListener = listener
                                        listener = object : SelectionDialog.Listener {
                                            override fun onSelect(kv: KeyValue) {
                                                analytics.onPositionChanged(position, kv.value)
                                                originalListener?.onSelect(kv)
                                            }

                                            override fun onDismiss() {
                                                originalListener?.onDismiss()
                                            }
                                        }
                                    }?.show(supportFragmentManager, dialogTag())
                                }
                                else -> {}
                            }
                        }
                    }
                }
            )
        }

        binding.button.setCallbacks(object : TextAccentButton.OnSectionClickListener {
            override fun onSectionClick(index: Int) {
                // Section 0 finishes immediately with Submitted. Section 1 finishes only later,
                // through the complete observer, once viewModel.complete has reported.
                when (index) {
                    0 -> {
                        analytics.onRetry()
                        setResult(ResultCodes.Submitted.code)
                        finish()
                    }
                    1 -> {
                        analytics.onClose()
                        launch {
                            viewModel.complete(this@IdentityActivity)
                        }
                    }
                }
            }
        })

        // Content is hidden while loading is true and animated back in when it turns false.
        viewModel.loading.observe(this) { loading -> setContentVisible(loading) }
        viewModel.message.observe(this) { (loading, text) -> setLoader(loading, text) }
        // Section 0 of the button is shown only while the view model says the form can be saved.
        viewModel.canSave.observe(this) { canSave -> binding.button.setSectionVisible(0, canSave) }
        viewModel.panels.observe(this) { items -> submitItems(items) }
        // Each closeEvent opens the system content picker limited to images.
        viewModel.closeEvent.observe(this) { pickImageLauncher?.launch("image/*") }
        // The camera writes its photo into the URI supplied by the view model; the outcome arrives
        // in onPhotoTaken.
        viewModel.photoUriEvent.observe(this) { uri -> takePictureLauncher?.launch(uri) }
        viewModel.error.observe(this) { error -> this.showSnack(error) }
        // True maps to Completed and false to NotCompleted; the screen finishes in either case.
        viewModel.complete.observe(this) { result ->
            if (result) {
                setResult(ResultCodes.Completed.code)
            } else {
                setResult(ResultCodes.NotCompleted.code)
            }
            finish()
        }
        viewModel.photoResult.observe(this) { (type, path) ->
            analytics.onResult(type, path)
        }
        viewModel.photoError.observe(this) { (type, path) ->
            analytics.onError(type, path)
        }
    }

    private fun handleNavigationClick(view: View) {
        onBackPressed()
    }

    /**
     * GetContent yields null when the user backs out, and that null is passed to the view model
     * unchanged.
     */
    private fun onPhotoPicked(uri: Uri?) {
        launch {
            viewModel.uploadSelectedPhoto(this@IdentityActivity, uri)
        }
    }

    private fun onPhotoTaken(isTaken: Boolean) {
        // TakePicture reports false when no image was saved, and in that case nothing is uploaded.
        if (isTaken) {
            launch {
                viewModel.uploadPendingPhoto(this@IdentityActivity)
            }
        }
    }

    /**
     * Returns 0 when there is no toolbar or it has not been measured yet.
     */
    override fun getToolbarHeight(): Int = toolbar?.measuredHeight ?: 0

    override fun setToolbarVisible(visible: Boolean) {
        toolbar?.setVisible(visible)
    }

    override fun setHeaderAlpha(alpha: Float) {
        binding.overlay.alpha = alpha
    }

    /**
     * The screen has no bottom panel, so it always reports zero height.
     */
    override fun getBottomPanelHeight(): Int = 0

    override fun setScreenTitle(title: CharSequence?) = setToolbarTitle(title)

    /**
     * Intentionally does nothing on this screen.
     */
    override fun showNotifications() {}

    override fun setToolbarTitle(text: CharSequence?) {
        toolbar?.title = text
    }
}
