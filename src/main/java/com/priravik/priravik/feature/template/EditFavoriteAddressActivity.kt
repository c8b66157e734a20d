/*
 * Screen for creating or editing a favorite address: its name, color, address point and meet-point
 * comment, with save and delete actions. User edits go to EditFavoriteAddressViewModel from
 * coroutines started with launch. The view model publishes LiveData that onCreate observes to fill
 * the toolbar, fields, color list, address row and button text, and to close the screen. onCreate
 * must inflate the binding, register the result launcher, call initViews and attach observers
 * before it calls viewModel.load. Address picking goes through AddressSearchActivity, and a scroll
 * listener that is active only between onResume and onPause drives the toolbar shadow.
 */
package com.priravik.priravik.feature.template

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.distinctUntilChanged
import androidx.recyclerview.widget.LinearLayoutManager
import analytics.ScreenInfo
import app.analytics.TemplateAnalytics
import app.dialog.AlertDialogFragment
import app.ext.ViewUtils
import app.model.RoutePoint
import app.notification.SnackbarHelper
import app.notification.UiUtils
import extensions.dpToPx
import adapters.ColorsAdapter
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.feature.address_search.AddressSearchActivity
import com.priravik.priravik.struct.SuccessMessageResponse
import com.priravik.priravik.ui.widgets.TextAccentButton
import com.priravik.tools.ui.PaddingItemDecoration
import javax.inject.Inject
import kotlinx.coroutines.launch
import braritix.MeetPointsPanel
import app.databinding.EditFavoriteAddressBinding

class EditFavoriteAddressActivity : EditFavoriteAddressActivityBase() {
    companion object IntentFactory {
        /**
         * The id goes under "extraFavoriteId". When favoriteId is null, nothing usable is stored,
         * so onCreate's getLongExtra falls back to -1.
         */
        fun createIntent(context: Context?, favoriteId: Long?): Intent {
            val intent = Intent(context, EditFavoriteAddressActivity::class.java)
            intent.putExtra("extraFavoriteId", favoriteId)
            return intent
        }
    }

    private val viewModel: EditFavoriteAddressViewModel by viewModels()
    private lateinit var binding: EditFavoriteAddressBinding
    /**
     * This is nullable so that onDestroy only unregisters a launcher that was actually registered.
     * It stays null when onCreate returns early.
     */
    private var resultLauncher: ActivityResultLauncher<Intent>? = null

    @Inject
    lateinit var favoriteAnalytics: TemplateAnalytics

    override fun getAnalyticsScreen(): ScreenInfo = ScreenInfo("EditFavoriteAddressActivity")

    /**
     * The snackbar is anchored to the buttons bar. If the helper returns null, the base
     * implementation is used instead.
     */
    override fun showSnackbar(message: String?, duration: Int): Snackbar? {
        return SnackbarHelper.show(binding.buttons, message, duration)
            ?: super.showSnackbar(message, duration)
    }

    /**
     * This reads binding, so it must run after onCreate has inflated it. onCreate calls it after
     * setContentViewSafely succeeds.
     */
    override fun initViews() {
        super.initViews()
        with(binding.toolbarSection.toolbar) {
            setNavigationContentDescription(R.string.back)
            ViewUtils.styleToolbar(this, this@EditFavoriteAddressActivity)
            setNavigationOnClickListener(::onNavigationClick)

            setToolbar(this)
            setSupportActionBar(this)
        }

        with(binding.nameSection) {
            nameLayout.hint = getString(R.string.address_name)
            etName.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // Every edit of the name field goes to the view model. Because the nameValue
                // observer calls setText, which fires this watcher, a name set by the view model
                // also comes back through setName.
                override fun afterTextChanged(s: Editable?) {
                    launch {
                        viewModel.setName(s?.toString())
                    }
                }
            })
        }

        with(binding.rpvPoint) {
            setButtonEndFirstIconClickListener(::onEndIconClick)
            setButtonClickListener(::onSelectAddressClick)
            setCommentClickListeners(::onMeetPointsClick, ::onClearBrariTixClick)
        }

        // Every section click saves. The section index is ignored.
        binding.buttons.setCallbacks(object : TextAccentButton.OnSectionClickListener {
            override fun onSectionClick(section: Int) {
                launch {
                    viewModel.save(this@EditFavoriteAddressActivity)
                }
            }
        })
    }

    override fun onError(e: Exception?) {
        super.onError(e)
        showSnack(getString(R.string.ProgramErrorMsg), 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = EditFavoriteAddressBinding.inflate(layoutInflater)
        // When the content view cannot be set, no launcher, views or observers are set up and load
        // is never called.
        if (!setContentViewSafely(binding.root)) {
            return
        }

        // The Activity Result API requires registration before the activity is started, which is
        // why this happens in onCreate.
        resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this::onAddressResult)

        initViews()

        // distinctUntilChanged stops repeated equal values from restarting the content animations
        // or the loader.
        viewModel.progress.distinctUntilChanged().observe(this, this::onButtonsVisibilityChanged)
        viewModel.saveInProgress.distinctUntilChanged().observe(this, this::onLoaderVisibilityChanged)
        viewModel.title.observe(this) {
            supportActionBar?.title = it
        }
        // Invalidating the menu makes onCreateOptionsMenu run again, so the delete item's
        // visibility follows editMode.
        viewModel.editMode.observe(this) {
            invalidateOptionsMenu()
        }
        viewModel.nameValue.observe(this) {
            binding.nameSection.etName.setText(it)
        }
        viewModel.suggestions.observe(this) {
            updateColors(it?.first, it?.second)
        }
        viewModel.addressSelection.observe(this) {
            bindAddress(it?.first, it?.second)
        }
        viewModel.buttonText.observe(this) {
            binding.buttons.setSectionCharText(0, it)
        }
        viewModel.finish.observe(this) {
            finish()
        }
        viewModel.removeResult.observe(this, this::handleDeleteResult)
        viewModel.error.observe(this) {
            showSnack(it)
        }
        // The id is -1 when the extra is missing.
        viewModel.load(this, intent.getLongExtra("extraFavoriteId", -1))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_ride, menu)
        UiUtils.tintMenuIcons(menu, ContextCompat.getColor(this, R.color.IconSecondary))

        with(menu.findItem(R.id.delete)) {
            // A null editMode counts as not editing, so delete stays hidden until the mode is
            // known.
            isVisible = viewModel.editMode.value ?: false
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        resultLauncher?.unregister()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.delete -> {
                favoriteAnalytics.onDeleteTemplatesClick()
                // Only a positive answer calls removeFavorite. Its outcome arrives through
                // removeResult in handleDeleteResult.
                showMessageDialog(object : AlertDialogFragment.EmptyListener() {
                    override fun onPositive(listenerId: Int) {
                        launch {
                            viewModel.removeFavorite()
                        }
                    }
                }, R.string.delete_address_from_favorites, 0)
                true
            }
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // This removal pairs with the add in onResume, so the listener is active only while the
        // screen is resumed.
        binding.scrollView.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
    }

    override fun onResume() {
        super.onResume()
        binding.scrollView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
    }

    /**
     * There are three outcomes. A null response shows the generic error. Success returns RESULT_OK
     * with a "text" message and finishes. Failure shows the server's message and keeps the screen
     * open.
     */
    private fun handleDeleteResult(response: SuccessMessageResponse?) {
        if (response != null) {
            if (response.success) {
                favoriteAnalytics.onDeleteTemplates("2")

                val resultIntent = Intent().apply {
                    putExtra("text", getString(R.string.deleted_ride_from_favorites))
                }
                setResult(RESULT_OK, resultIntent)
                finish()
            } else {
                showSnack(response.message)
            }
        } else {
            showSnack(getString(R.string.ProgramErrorMsg))
        }
    }

    /**
     * The view model builds the sheet with the hint text. Only the chosen brariTix string is kept
     * as the comment; indexPoint and the contact fields are ignored.
     */
    private fun onMeetPointsClick(view: View) {
        launch {
            val messageResId = R.string.meet_point_hint
            val message = getString(messageResId)
            val listener = object : MeetPointsPanel.BrariTixSelectionListener {
                override fun brariTixSelected(
                    indexPoint: Int,
                    brariTix: String,
                    contactName: String?,
                    contactPhone: String?
                ) {
                    this@EditFavoriteAddressActivity.launch {
                        viewModel.setComment(brariTix)
                    }
                }
            }
            val meetPointsPanel = viewModel.createBrariTixSheet(message, listener)
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(meetPointsPanel, "meet_points")
            transaction.commit()
        }
    }

    private fun onClearBrariTixClick(view: View) {
        launch {
            viewModel.setComment(null)
        }
    }

    private fun onNavigationClick(view: View) {
        finish()
    }

    /**
     * The end icon behaves exactly like tapping the address row.
     */
    private fun onEndIconClick(view: View) {
        binding.rpvPoint.performButtonClick()
    }

    /**
     * The search screen receives extras built by the view model. Its result is handled by
     * onAddressResult.
     */
    private fun onSelectAddressClick(view: View) {
        launch {
            val intent = Intent(this@EditFavoriteAddressActivity, AddressSearchActivity::class.java).apply {
                putExtras(viewModel.buildAddressSearchArgs(this@EditFavoriteAddressActivity))
            }
            resultLauncher?.launch(intent)
        }
    }

    /**
     * The shadow alpha is scrollY divided by the toolbar height, capped at 1. For example, with a
     * limit of 168px and a scrollY of 84, the alpha is 0.5, and a scrollY of 200 gives 1. A
     * scrollY of 0 hides the shadow instead.
     */
    private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
        val defaultElevationTargetLimit = resources.getDimension(R.dimen.toolbar_height)
        val mutableElevation: Float = if (binding.scrollView.scrollY < defaultElevationTargetLimit) {
            binding.scrollView.scrollY.toFloat() / defaultElevationTargetLimit
        } else {
            1f
        }
        updateShadow(binding.scrollView.scrollY != 0, mutableElevation)
    }

    /**
     * An address is accepted only with RESULT_OK, a "point" extra of 0 or more, and a non-null
     * "address". Here a missing id extra reads as 0, which counts as create mode for analytics.
     */
    private fun onAddressResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val address = result.data?.getParcelableExtra<RoutePoint>("address")
            if ((result.data?.getIntExtra("point", -1) ?: -1) > -1 && address != null) {
                launch {
                    val isEditMode = intent != null && intent.getLongExtra("extraFavoriteId", 0L) != 0L
                    favoriteAnalytics.onPointSelected(address, isEditMode)
                    viewModel.setAddress(address)
                }
            }
        }
    }

    /**
     * When show is true, the content is placed in its hidden starting state. When it is false, the
     * content animates in and the shadow is recomputed for the current scroll position.
     */
    private fun onButtonsVisibilityChanged(show: Boolean) {
        animateContentVisibility(show)
        if (!show) {
            scrollListener.onScrollChanged()
        }
    }

    private fun onLoaderVisibilityChanged(show: Boolean) {
        if (show) {
            // The loader's indicator is hidden while progress is also true.
            binding.loaderSection.loader.isIndicatorVisible = !(viewModel.progress.value ?: false)
            binding.loaderSection.loader.show(this)
        } else {
            binding.loaderSection.loader.hide(this)
        }
    }

    /**
     * The starting state sets each child's alpha to 0 and shifts it left by (i+1)*32dp: child 0
     * starts at -32dp and child 2 at -96dp. The buttons are pushed down by their measured height,
     * or by 160dp before layout. The reveal animates each child over 500ms, with a 50ms stagger,
     * so child 3 starts at 150ms.
     */
    private fun animateContentVisibility(show: Boolean) {
        if (show) {
            for (i in 0 until binding.contentContainer.childCount) {
                binding.contentContainer.getChildAt(i)?.alpha = 0f
                binding.contentContainer.getChildAt(i)?.translationX = dpToPx((i + 1) * 32) * -1f
            }

            ViewUtils.show(binding.dividerView)

            binding.shadowView.alpha = 1f
            binding.buttons.alpha = 0f
            val translation = binding.buttons.let { view ->
                view.measuredHeight.let { if (it > 0) it else dpToPx(160) }.toFloat()
            }
            binding.buttons.translationY = translation
        } else {
            for (i in 0 until binding.contentContainer.childCount) {
                // Any running animation is cancelled first, so a new reveal does not overlap one
                // that is still in progress.
                binding.contentContainer.getChildAt(i)?.animate()?.cancel()
                binding.contentContainer.getChildAt(i)?.animate()
                    ?.setInterpolator(FastOutSlowInInterpolator())
                    ?.alpha(1f)
                    ?.translationX(0f)
                    ?.setDuration(500)
                    ?.setStartDelay(i.toLong() * 50)
                    ?.start()
            }

            ViewUtils.hide(binding.dividerView)

            binding.buttons.animate().cancel()
            binding.buttons.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(350)
                .setInterpolator(FastOutSlowInInterpolator())
                .start()
        }
    }

    /**
     * With an item, the row shows its city-specific title, its subtitle, and either its non-empty
     * comment or the meet-point hint (passed with true). Without an item, the row shows a generic
     * title and an empty subtitle, and the comment line is hidden.
     */
    private fun bindAddress(cityId: Int?, item: RoutePoint?) {
        val enabled = item != null
        if (enabled) {
            with(binding.rpvPoint) {
                setButtonTitle(item?.getTitleForCity(cityId))
                setButtonSubtitle(item?.getSubtitle(false))

                item?.comment?.takeIf { it.isNotEmpty() }?.let {
                    setCommentText(it)
                } ?: run {
                    setCommentText(getString(R.string.meet_point_hint), true)
                }
            }
            binding.rpvPoint.setCommentVisible(true)
        } else {
            with(binding.rpvPoint) {
                setButtonTitle(getString(R.string.Address))
                setButtonSubtitle("")
            }
            binding.rpvPoint.setCommentVisible(false)
        }
    }

    /**
     * Each emission replaces the layout manager and the adapter. The 8dp padding decoration is
     * added only once, guarded by itemDecorationCount.
     */
    private fun updateColors(colors: List<String>?, color: String?) {
        with(binding.nameSection.colorsList) {
            layoutManager = LinearLayoutManager(this@EditFavoriteAddressActivity, LinearLayoutManager.HORIZONTAL, false)
            val decorationSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8f,
                resources.displayMetrics
            ).toInt()
            if (itemDecorationCount == 0) {
                addItemDecoration(PaddingItemDecoration(1, decorationSize, decorationSize))
            }
            adapter = ColorsAdapter(colors, color, object : ColorsAdapter.OnColorSelectedListener {
                override fun onColorSelected(color: String?) {
                    launch {
                        favoriteAnalytics.onColourClick()
                        viewModel.setColor(color)
                    }
                }
            })
            // indexOf gives -1 when the selected color is not in the list, which is clamped to 0,
            // and a null list also gives 0.
            val scrollTo = (colors?.indexOf(color) ?: 0).let { if (it < 0) 0 else it }
            scrollToPosition(scrollTo)
        }
    }

    /**
     * A visible shadow uses the given alpha. Otherwise the shadow is hidden without any animation.
     */
    private fun updateShadow(visibility: Boolean, alphaValue: Float) {
        if (visibility) {
            binding.shadowView.alpha = alphaValue
            ViewUtils.show(binding.shadowView)
        } else {
            ViewUtils.hideImmediately(binding.shadowView)
        }
    }
}
