/*
 * Renders the main side menu: a collapsible header with the user's authorization and profile
 * state, a wallet card or sign-up banner, a promo carousel, fixed menu items and server-provided
 * link rows with badges. onCreateView inflates the binding, then initViews turns each
 * MenuViewModel LiveData into view state, and initListeners sends clicks to analytics, the view
 * model and the host activity as MenuActionListener. Two activity-result launchers, registered in
 * onAttach and unregistered in onDetach, chain a successful login into wallet creation. A
 * MenuHeaderBehavior instance is kept across view recreations so the header height can be
 * restored.
 */
package com.priravik.priravik.feature.main.menu

import menu.MenuActionListener
import app.analytics.KasproAnalytics
import app.analytics.MenuEventListener
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.distinctUntilChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.feature.kaspro.CreateKasproWalletActivity
import com.priravik.priravik.feature.kaspro.KasproTopUpSheet
import com.priravik.priravik.feature.kaspro.KasproWalletInfoSheet
import com.priravik.priravik.feature.main.BackPressHandler
import com.priravik.priravik.feature.notifications.NotificationsAdapter
import com.priravik.priravik.feature.onboarding.OnboardingResult
import com.priravik.priravik.ui.behavior.MenuHeaderBehavior
import com.priravik.priravik.ui.widgets.TextAccentButton
import com.priravik.priravik.utils.applinks.DeeplinkViewModel
import com.priravik.tools.StringExtension
import config.AppConfig
import app.databinding.MenuBinding
import app.databinding.MenuLinkItemBinding
import extensions.hide
import extensions.makeInvisible
import extensions.openLink
import extensions.openUrl
import extensions.setFormattedText
import extensions.setMarginEnd
import extensions.setTopMargin
import extensions.setVisible
import extensions.show
import kotlinx.coroutines.launch
import app.model.DialogButton
import app.model.MenuBadges
import app.model.MenuItem2
import app.model.PromoBanner
import app.model.PushMessage
import navigation.ActivityNavigator
import promo.KasproWalletData
import transition.beginDelayedTransition
import app.notification.SnackbarHelper
import app.notification.UiUtils
import extensions.dpToPx
import utils.getColorFromAttr
import kaspro.KasproState

class MenuFragment : BaseMenuFragment(), BackPressHandler {
    /**
     * Scoped to this fragment, while deeplinkViewModel comes from activityViewModels and is the
     * same instance the activity and its other fragments use.
     */
    private val viewModel: MenuViewModel by viewModels()
    private val deeplinkViewModel: DeeplinkViewModel by activityViewModels()
    /**
     * Set in onCreateView before initViews runs; any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: MenuBinding
    /**
     * Created only once in initHeaderBehavior, so it outlives a destroyed view and its recorded
     * heights can size the next header.
     */
    private var headerBehavior: MenuHeaderBehavior? = null

    @javax.inject.Inject
    lateinit var menuAnalytics: MenuEventListener
    @javax.inject.Inject
    lateinit var kasproAnalytics: KasproAnalytics
    /**
     * Holds only the birthday warning snackbar, so showBirthdayWarning can dismiss it before
     * showing another.
     */
    private var snackbar: Snackbar? = null

    /**
     * Both launchers are registered in onAttach because registerForActivityResult must be called
     * before the fragment is created.
     */
    private var loginLauncher: ActivityResultLauncher<Intent>? = null
    private var paymentLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Returns true every time, whatever the fragment's state.
     */
    override fun onBackPressed(): Boolean {
        return true
    }

    override fun onShow() {
        super.onShow()
        // The view model is told each time the menu is shown, after the base class handles it.
        viewModel.onShow()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        loginLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onLoginResult(result) }
        paymentLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onPaymentResult(result) }
    }

    override fun onDetach() {
        super.onDetach()
        // Paired with the registration in onAttach, so every re-attach works with newly registered
        // launchers.
        loginLauncher?.unregister()
        paymentLauncher?.unregister()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = MenuBinding.inflate(inflater, container, false)
        initViews()
        initListeners()
        // The view model observes the view lifecycle rather than the fragment's, so it follows
        // each view creation and destruction.
        viewLifecycleOwner.lifecycle.addObserver(viewModel)
        return binding.root
    }

    override fun initViews() {
        super.initViews()
        initBottomSheet()
        initHeaderBehavior()

        // The icon takes the header text color at reduced alpha via tintIcon.
        binding.ivHeaderIcon.tintIcon(binding.tvHeaderText.currentTextColor)
        binding.exit.visibility = if (AppConfig.instance.isExitEnabled) View.VISIBLE else View.GONE

        // While loading, the header and scroll view are hidden and only the progress indicator
        // shows; stop needs the activity.
        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            if (isLoading) {
                binding.header.hide()
                binding.scrollView.hide()
                binding.loading.progress.show()
            } else {
                binding.header.show()
                binding.scrollView.show()
                binding.loading.progress.stop(requireActivity())
            }
        }

        // The value is captured before observing so the first emission is compared with it.
        // Example: captured false, then true arrives, so menuHeaderState sees a change and expands
        // the header; if true was captured, a first emission of true resets nothing. A captured
        // null counts as a change.
        var oldAuthorizedState = viewModel.isAuthorized.value
        viewModel.isAuthorized.distinctUntilChanged().observe(viewLifecycleOwner) { isAuthorized ->
            menuHeaderState(oldAuthorizedState, isAuthorized)
            oldAuthorizedState = isAuthorized
        }

        // Ignored unless authorized, so the sign-in texts set by menuHeaderState stay. An empty
        // subtitle swaps in the fill-profile prompt instead.
        viewModel.profileInfo.observe(viewLifecycleOwner) { (title, subtitle) ->
            if (viewModel.isAuthorized.value == true) {
                binding.tvName.text = title
                if (subtitle.isNotEmpty()) {
                    binding.tvSubtitle.text = subtitle
                    binding.tvSubtitle.show()
                    binding.tvFillProfile.hide()
                } else {
                    binding.tvSubtitle.hide()
                    binding.tvFillProfile.show()
                    binding.tvFillProfile.setText(R.string.fill_profile)
                }
            }
        }

        viewModel.promo.observe(viewLifecycleOwner) { walletData ->
            setPromoBlock(walletData)
        }

        viewModel.isHeaderIconVisible.observe(viewLifecycleOwner) { isEnabled ->
            binding.ivHeaderIcon.setVisible(isEnabled)
        }

        viewModel.isShareVisible.observe(viewLifecycleOwner) { isEnabled ->
            binding.itemShare.setVisible(isEnabled)
        }

        viewModel.isJoinVisible.observe(viewLifecycleOwner) { isEnabled ->
            binding.itemJoin.setVisible(isEnabled)
        }

        viewModel.isPromocodesVisible.observe(viewLifecycleOwner) { isEnabled ->
            binding.itemPromocodes.setVisible(isEnabled)
        }

        // The row shows only for a non-empty link, and the click listener is rebound on each
        // emission so it always opens the latest value.
        viewModel.paymentLink.observe(viewLifecycleOwner) { paymentLink ->
            binding.clPaymentLink.setVisible(paymentLink.isNotEmpty())
            binding.clPaymentLink.setOnClickListener { onPaymentLinkClick(paymentLink) }
        }

        viewModel.menuLinks.observe(viewLifecycleOwner) { (menuItems, menuBadges) ->
            setMenuLinks(menuItems, menuBadges)
        }

        // Each badge observer forwards the count; null removes the badge, see setBadge.
        viewModel.feedbackBadge.observe(viewLifecycleOwner) { unreadCount ->
            setBadge(binding.badgeContainerFeedback, unreadCount)
        }

        viewModel.nonCashBadge.observe(viewLifecycleOwner) { unreadCount ->
            setBadge(binding.badgeContainerNonCash, unreadCount)
        }

        viewModel.promocodeBadge.observe(viewLifecycleOwner) { unreadCount ->
            setBadge(binding.badgeContainerPromocode, unreadCount)
        }

        viewModel.notificationsBadge.observe(viewLifecycleOwner) { unreadCount ->
            setBadge(binding.badgeContainerNotifications, unreadCount)
        }

        viewModel.preferencesBadge.observe(viewLifecycleOwner) { unreadCount ->
            setBadge(binding.badgeContainerPreferences, unreadCount)
        }

        viewModel.isWalletRefreshing.observe(viewLifecycleOwner) { isEnabled ->
            setWalletRefreshing(isEnabled)
        }

        // A null state hides the wallet card; a null banner below hides the banner and also drops
        // its deeplink observer.
        viewModel.kasproState.observe(viewLifecycleOwner) { kasproData ->
            if (kasproData != null) setKasproWallet(kasproData) else hideKasproWallet()
        }

        viewModel.kasproBanner.observe(viewLifecycleOwner) { banner ->
            if (banner != null) setKasproBanner(banner) else hideKasproBanner()
        }

        viewModel.errorMessage.observe(viewLifecycleOwner) { error ->
            showMessage(error, -1)
        }
        viewModel.isBirthdayWarning.observe(viewLifecycleOwner) { isBirthdayWarning ->
            showBirthdayWarning(isBirthdayWarning)
        }
    }

    override fun initListeners() {
        super.initListeners()
        // The header opens the profile or asks for login, depending on authorization.
        binding.header.setOnClickListener { onWalletClick(it) }
        // One listener serves every fixed item; onMenuItemClick tells them apart by each view's
        // menuActionId.
        val listener = View.OnClickListener { onMenuItemClick(it) }
        binding.itemTrips.setOnClickListener(listener)
        binding.itemPayments.setOnClickListener(listener)
        binding.itemNotifications.setOnClickListener(listener)
        binding.itemJoin.setOnClickListener(listener)
        binding.itemPromocodes.setOnClickListener(listener)
        binding.itemPreferences.setOnClickListener(listener)
        binding.itemShare.setOnClickListener(listener)
        binding.itemAbout.setOnClickListener(listener)
        binding.itemFeedback.setOnClickListener(listener)
        binding.exit.setOnClickListener(listener)
    }

    private fun initBottomSheet() {
        (requireActivity() as? ActivityNavigator)?.setToolbarVisible(false)
        if (statusBarSettings.isTransparent) {
            // The inset is added to clRoot's current top margin. Example: margin 16 px and inset
            // 24 px give 40 px; params that are not margin params count as 0.
            UiUtils.applyStatusBarInsets(requireContext(), binding.root) { inset ->
                val topMargin = (binding.clRoot.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
                binding.clRoot.setTopMargin(topMargin + inset)
            }
        }
    }

    private fun initHeaderBehavior() {
        // Built only the first time, with the toolbar height resource; later views reuse the same
        // instance.
        if (headerBehavior == null) {
            val context = requireContext()
            headerBehavior = MenuHeaderBehavior(
                context,
                context.resources.getDimensionPixelSize(R.dimen.toolbar_height)
            )
        }
        (binding.header.layoutParams as CoordinatorLayout.LayoutParams).behavior = headerBehavior
        // The behavior is attached through a hard cast, so the header must sit directly in a
        // CoordinatorLayout. Example for the height: currentHeight 0 and maxHeight 600 give 600;
        // both 0 with a content top margin of 120 give 120; non-margin params fall back to
        // minHeight.
        headerBehavior?.apply {
            // First positive of current and max height, then the content's top margin, then the min height
            binding.header.layoutParams.height = currentHeight.takeIf { it > 0 }
                ?: maxHeight.takeIf { it > 0 }
                ?: (binding.headerContent.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin
                ?: minHeight
            // Needed so the new height takes effect.
            binding.header.requestLayout()
        }
    }

    override fun createSnackbar(message: String?, duration: Int): Snackbar? {
        // Snackbars anchor on the payment link row; when the helper returns null the base
        // implementation is used.
        return SnackbarHelper.make(binding.clPaymentLink, message, duration) ?: super.createSnackbar(message, duration)
    }

    private fun setPromoBlock(walletData: KasproWalletData?) {
        // Both a null wallet and a wallet without a notification hide the carousel.
        if (walletData == null) {
            binding.rvPromo.hide()
            return
        }

        val promo = walletData.notification
        if (promo == null) {
            binding.rvPromo.hide()
        } else {
            binding.rvPromo.show()
            // A horizontal list with exactly one item, the wallet's notification.
            binding.rvPromo.layoutManager =
                LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            binding.rvPromo.adapter =
                NotificationsAdapter(
                    requireContext(),
                    imageCache,
                    mutableListOf(promo),
                    object : NotificationsAdapter.Callbacks {
                        override fun onCloseClick() {
                            // closePromo runs in a coroutine started from this fragment.
                            launch { viewModel.closePromo() }
                        }

                        override fun onNotificationClick() {
                            // Analytics gets the notification content type, or an empty string
                            // when any part is null.
                            menuAnalytics.onPromoClick(walletData.notification?.content?.type.orEmpty())
                            // The link is built from the wallet's link; if it can't be opened, a
                            // generic error message is shown.
                            viewModel.buildPromoLink(requireContext(), walletData.link)
                                .takeIf { it != null }
                                ?.also { deeplink ->
                                    if (!requireContext().openLink(deeplink, false)) {
                                        showMessage(getString(R.string.ProgramErrorMsg), -1)
                                    }
                                }
                        }

                        override fun onNotificationSwiped(notification: PushMessage?) {
                        }

                        override fun onButtonClick(notification: PushMessage?, button: DialogButton?) {
                            // A null or empty button URL ends the handler with no action.
                            val deeplink = button?.url
                                ?.takeIf { it.isNotEmpty() }
                                ?: return
                            if (!requireContext().openLink(deeplink, true)) {
                                showMessage(getString(R.string.ProgramErrorMsg), -1)
                            }
                        }

                        override fun onNotificationShown(notification: PushMessage?) {
                            // Reports each shown promo with its content type, empty when missing.
                            menuAnalytics.onPromoShown(notification?.content?.type.orEmpty())
                        }
                    }
                ).apply { configure(false, false, false) }
        }
    }

    private fun setKasproBanner(promoBanner: PromoBanner) {
        // The banner is reported with the fixed status "REGISTER" and as not activated.
        kasproAnalytics.onWalletShown("REGISTER", false)
        // Starts a transition on the header content so showing the banner is animated.
        beginDelayedTransition(binding.headerContent)
        binding.kasproBanner.root.show()

        // Only a bitmap already in the cache is used; otherwise the image view keeps what it had.
        val bitmap = imageCache.getBitmap(promoBanner.imageUrl)
        if (bitmap != null) {
            binding.kasproBanner.ivKasproImage.setImageBitmap(bitmap)
        }
        binding.kasproBanner.tvKasproText.setFormattedText(promoBanner.text)
        binding.kasproBanner.root.setOnClickListener { onKasproClick() }

        // When an incoming deeplink has action createwalletkaspro, it is consumed so it is not
        // handled again, and the banner click is posted to run on a later pass of the main thread.
        deeplinkViewModel.deeplink.observe(viewLifecycleOwner) { uri ->
            if ("createwalletkaspro" == uri?.getQueryParameter("action")) {
                deeplinkViewModel.consumeDeeplink()
                binding.kasproBanner.root.post { binding.kasproBanner.root.callOnClick() }
            }
        }
    }

    private fun setKasproWallet(kasproState: KasproState?) {
        // A null state is reported with a null status and as not activated.
        kasproAnalytics.onWalletShown(kasproState?.status, kasproState?.isActivated ?: false)
        beginDelayedTransition(binding.headerContent)
        binding.kasproWallet.root.show()

        binding.kasproWallet.tvTitle.text = StringExtension.fromHtml(kasproState?.title)
        // The balance is formatted using the view's own text size.
        binding.kasproWallet.tvBalance.text = UiUtils.formatAmount(
            requireContext(),
            kasproState?.balance,
            binding.kasproWallet.tvBalance.textSize
        )

        // Activated wallets get the primary title color, a 32 dp end margin, a refresh icon and
        // the top-up button; others get the secondary color, no end margin, the activate button
        // and an optional description.
        if (kasproState?.isActivated == true) {
            binding.kasproWallet.tvTitle.setTextColor(requireContext().getColorFromAttr(R.attr.DarkPrimaryTextColor))
            binding.kasproWallet.tvTitle.setMarginEnd(requireContext().dpToPx(32))
            binding.kasproWallet.ivRefresh.show()
            binding.kasproWallet.divider.hide()
            binding.kasproWallet.tvDescription.hide()
            binding.kasproWallet.btnActivate.hide()
            binding.kasproWallet.btnTopUp.show()
        } else {
            binding.kasproWallet.tvTitle.setTextColor(requireContext().getColorFromAttr(R.attr.DarkSecondaryTextColor))
            binding.kasproWallet.tvTitle.setMarginEnd(requireContext().dpToPx(0))
            binding.kasproWallet.ivRefresh.makeInvisible()
            // The divider and description appear together and only for a non-empty description.
            if (!kasproState?.description.isNullOrEmpty()) {
                binding.kasproWallet.divider.show()
                binding.kasproWallet.tvDescription.show()
                binding.kasproWallet.tvDescription.text = StringExtension.fromHtml(kasproState?.description)
            } else {
                binding.kasproWallet.divider.hide()
                binding.kasproWallet.tvDescription.hide()
            }
            binding.kasproWallet.btnActivate.show()
            binding.kasproWallet.btnTopUp.hide()
        }

        binding.kasproWallet.ivRefresh.setOnClickListener { onKasproWalletClick() }

        val walletId = kasproState?.accountId
        // The info icon is hidden as View.INVISIBLE, keeping its layout space, when the account id
        // is null or empty.
        binding.kasproWallet.ivInfo.setVisible(!walletId.isNullOrEmpty(), hiddenState = View.INVISIBLE)
        // The listener keeps the state given to this call, so the sheet gets the account id from
        // the last bind.
        binding.kasproWallet.ivInfo.setOnClickListener { onWalletInfoClick(kasproState) }

        binding.kasproWallet.btnTopUp.setCallbacks(object : TextAccentButton.OnSectionClickListener {
            // Every section of the button opens the same top-up sheet; the section index is not
            // used.
            override fun onSectionClick(section: Int) {
                kasproAnalytics.onTopUpClick()

                val sheet = parentFragmentManager.beginTransaction()
                sheet.add(KasproTopUpSheet.newInstance(kasproState?.accountId), "kaspro_top_up")
                sheet.commit()
            }
        })

        binding.kasproWallet.btnActivate.setOnClickListener { onWalletEnterClick() }
    }

    private fun onKasproClick() {
        // Authorized users go straight to wallet creation; others get login first, and
        // onLoginResult continues to wallet creation after success.
        launch {
            if (viewModel.isAuthorized.value == true) {
                paymentLauncher?.launch(CreateKasproWalletActivity.createIntent(requireContext()))
            } else {
                loginLauncher?.launch(viewModel.createLoginIntent(requireContext()))
            }
        }
    }

    private fun onKasproWalletClick() {
        // setWalletRefreshing(true) disables the icon, so taps during a refresh are ignored until
        // the isWalletRefreshing observer turns it off.
        if (!binding.kasproWallet.ivRefresh.isEnabled) return
        kasproAnalytics.onRefreshClick()
        setWalletRefreshing(true)
        viewModel.refreshWallet(true, 1000L)
    }

    private fun onWalletEnterClick() {
        kasproAnalytics.onActivateClick()
        // Reuses the payments item, so activation runs through onMenuItemClick with that item's
        // action id.
        binding.itemPayments.performClick()
    }

    private fun onWalletInfoClick(kasproState: KasproState?) {
        kasproAnalytics.onInfoClick()
        val sheet = parentFragmentManager.beginTransaction()
        sheet.add(KasproWalletInfoSheet.newInstance(kasproState?.accountId), "kaspro_wallet_info")
        sheet.commit()
    }

    private fun setWalletRefreshing(show: Boolean) {
        binding.kasproWallet.ivRefresh.apply {
            // clearAnimation runs first so repeated calls never stack rotations, and a false value
            // only stops the spin and re-enables the icon.
            isEnabled = !show
            clearAnimation()
            if (show) {
                val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.rotate)
                startAnimation(animation)
            }
        }
    }

    private fun showBirthdayWarning(show: Boolean) {
        // The old warning is always dismissed first, so at most one birthday snackbar is held.
        snackbar?.dismiss()
        snackbar = null
        if (show) {
            snackbar = showActionSnackbar(
                getString(R.string.birthday_warning),
                getString(R.string.open_update_link),
                View.OnClickListener { onBirthdayClick() },
                0
            )
        }
    }

    private fun onBirthdayClick() {
        // Skipped once the view is no longer active; otherwise it takes the same path as a header
        // click.
        if (isViewActive()) {
            binding.header.performClick()
        }
    }

    private fun setMenuLinks(items: List<MenuItem2>?, menuBadges: MenuBadges?) {
        // A null or empty list hides the container; otherwise all rows are rebuilt from scratch on
        // each emission, so rows never duplicate.
        if (!items.isNullOrEmpty()) {
            binding.llLinks.show()
            binding.llLinks.removeAllViews()
            val inflater = LayoutInflater.from(context)
            for (item in items) {
                val linkBinding = MenuLinkItemBinding.inflate(inflater, binding.llLinks, false)
                linkBinding.tvTitle.text = item.title

                // Only non-internal items show the external marker, tinted like the header icon.
                if (!item.isInternal) {
                    linkBinding.ivExternal.show()
                    linkBinding.ivExternal.tintIcon(linkBinding.tvTitle.currentTextColor)
                } else {
                    linkBinding.ivExternal.hide()
                }

                // The first badge whose linkId matches the item id is used; a badge with a count
                // hides the external marker, while a null count removes the badge.
                val badge = menuBadges?.badges
                    ?.find { it.linkId == item.id }

                if (badge != null) {
                    setBadge(linkBinding.badgeContainer, badge.count)
                    if (badge.count != null) {
                        linkBinding.ivExternal.hide()
                    }
                }

                linkBinding.root.setOnClickListener { onMenuLinkClick(item) }
                binding.llLinks.addView(linkBinding.root)
            }
        } else {
            binding.llLinks.hide()
        }
    }

    private fun onMenuLinkClick(item: MenuItem2) {
        // A null resolved link makes the click do nothing; the opened link is reported to the view
        // model only when it has an id.
        val link = viewModel.resolveLink(item)
        if (link != null) {
            (activity as MenuActionListener).onLinkItemClicked(link)
            link.id?.also { viewModel.onLinkOpened(it) }
        }
    }

    private fun hideKasproWallet() {
        binding.kasproWallet.root.hide()
    }

    private fun hideKasproBanner() {
        binding.kasproBanner.root.hide()
        // Removes every deeplink observer tied to the view lifecycle, including any added by
        // setKasproBanner.
        deeplinkViewModel.deeplink.removeObservers(viewLifecycleOwner)
    }

    private fun menuHeaderState(oldAuthorizedState: Boolean?, isAuthorized: Boolean) {
        // A null old state counts as changed.
        val authorizationChanged = oldAuthorizedState != isAuthorized

        if (isAuthorized) {
            binding.ivEditProfile.show()
        } else {
            // Signed-out users see fixed sign-in texts, and the edit and fill-profile controls are
            // hidden.
            binding.tvSubtitle.setText(R.string.auth_for_order)
            binding.tvName.setText(R.string.do_auth_caps)
            binding.ivEditProfile.hide()
            binding.tvFillProfile.hide()
        }

        if (authorizationChanged) {
            headerBehavior?.apply {
                // On a change, the header expands to its maximum and the list scrolls to the top,
                // but only once a positive max height is known.
                if (maxHeight > 0) {
                    binding.header.layoutParams.height = maxHeight
                    binding.header.requestLayout()
                    binding.scrollView.scrollTo(0, 0)
                }
            }
        }
    }

    private fun onLoginResult(activityResult: ActivityResult) {
        val resultCode = activityResult.resultCode
        // Only the Registered and LoggedIn codes go on to wallet creation; any other result does
        // nothing.
        if (resultCode == OnboardingResult.Registered.code || resultCode == OnboardingResult.LoggedIn.code) {
            paymentLauncher?.launch(CreateKasproWalletActivity.createIntent(requireContext()))
        }
    }

    private fun onPaymentResult(activityResult: ActivityResult) {
        activityResult.resultCode
    }

    private fun onWalletClick(v: View) {
        // A null value counts as signed out. The host activity must implement MenuActionListener,
        // because the hard cast throws otherwise.
        val isAuthorized = viewModel.isAuthorized.value
        (activity as MenuActionListener).run {
            if (isAuthorized == true) {
                onProfileClicked()
            } else {
                requestLogin("menu")
            }
        }
    }

    private fun onPaymentLinkClick(paymentLink: String) {
        menuAnalytics.onPaymentLinkClick()
        // openUrl returns a Result; any captured exception shows the generic error.
        if (requireContext().openUrl(paymentLink).exceptionOrNull() != null) {
            showMessage(getString(R.string.ProgramErrorMsg), -1)
        }
    }

    private fun onMenuItemClick(v: View?) {
        // A null view is ignored; the same action id goes to analytics, the view model and, if it
        // implements the interface, the activity.
        if (v != null) {
            menuAnalytics.onMenuItemClick(v.menuActionId)
            viewModel.onMenuItemClick(v.menuActionId)
            (requireActivity() as? MenuActionListener)?.onMenuItemAction(v.menuActionId)
        }
    }

    /**
     * Example: 3 shows "3", 12 shows "9+", and 0 or a negative shows an empty badge that is still
     * visible. A null count removes the badge and leaves the container INVISIBLE. The click passes
     * the raw count.
     */
    private fun setBadge(view: ViewGroup, count: Int?) {
        if (count != null) {
            val text =
                if ((1..9).contains(count)) {
                    count.toString()
                } else if (count > 9) {
                    "9+"
                } else {
                    ""
                }
            UiUtils.showBadge(
                requireContext(),
                R.drawable.badge_bottom_nav_bg,
                view,
                text,
            ) { viewModel.onBadgeClick(count) }
            view.visibility = View.VISIBLE
        } else {
            UiUtils.removeBadge(view)
            view.visibility = View.INVISIBLE
        }
    }

    /**
     * Alpha 77 of 255 is about 30 percent, and SRC_IN recolors the icon while keeping its shape;
     * views that are not ImageView are left unchanged.
     */
    private fun View.tintIcon(color: Int) {
        (this as? ImageView)?.setColorFilter(
            ColorUtils.setAlphaComponent(color, 77),
            PorterDuff.Mode.SRC_IN
        )
    }
}
