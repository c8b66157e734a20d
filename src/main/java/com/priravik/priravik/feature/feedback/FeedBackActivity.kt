/*
 * Runs the feedback screen: it lists the user's support tickets, or shows a login prompt when the
 * user is not authorized, and starts the flows for opening or creating a ticket. The activity does
 * not decide much itself. It observes LiveData streams from FeedbackViewModel, and each stream
 * opens a dialog, a screen or a snackbar. Callbacks from the adapter, the dialogs and the activity
 * result go back into the view model. Ticket observation starts in onStart and is cancelled in
 * onStop, so the list only updates while the screen is visible.
 */
package com.priravik.priravik.feature.feedback

import app.model.KeyValue
import app.model.Ticket
import extensions.IntentHelper.createIntent
import app.ext.ViewUtils.setupHomeIndicator
import app.dialog.AlertDialogFragment
import android.net.Uri
import app.analytics.LoginAnalytics
import analytics.ScreenInfo
import images.ImagePlaceholders
import app.notification.SnackbarHelper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.feature.chat.ChatActivity
import com.priravik.priravik.feature.core.BaseActivity
import com.priravik.priravik.feature.feedback.bindtrip.BindTripActivity
import com.priravik.priravik.feature.login.LoginActivity
import com.priravik.priravik.feature.ticket.TicketActivity
import com.priravik.priravik.ui.behavior.BottomAnchorSnackBarBehavior
import app.order.ContactInfo
import dagger.hilt.android.AndroidEntryPoint
import tickettypes.ContactDialogListener
import ui.callmethods.CallMethodsFragment
import app.databinding.ActivityFeedBackBinding
import javax.inject.Inject
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

/**
 * Implements the adapter, contact dialog, call-methods and alert-dialog listener interfaces, so
 * each of those components can report the user's choice back here, and the choice is then
 * forwarded to the view model.
 */
@AndroidEntryPoint
class FeedBackActivity : BaseActivity(),
    FeedbackAdapter.OnTicketClickListener,
    ContactDialogListener.Listener,
    CallMethodsFragment.CallMethodsListener,
    AlertDialogFragment.Listener {

    private lateinit var binding: ActivityFeedBackBinding

    @Inject
    lateinit var viewModelFactory: FeedbackViewModelFactory

    // The bound trip id from the launch intent is handed to the view model
    private val presenter: FeedbackViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Falls back to -1 when there are no extras or no such key. For example, an intent
                // not built by start() yields tripId -1.
                val tripId = intent?.extras?.getLong("bound_ride_id_extra", -1L) ?: -1L
                return viewModelFactory.create(tripId) as T
            }
        }
    }

    @Inject
    lateinit var feedBackActivityAnalytics: LoginAnalytics

    /**
     * Starts with an empty list; tickets arrive later through handleTickets.
     */
    private val adapter = FeedbackAdapter(this, listOf(), this)

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Null when the result carries no data intent, and -1 when the extra is absent; both
            // values are passed on unchanged.
            val tripId = result.data?.getLongExtra("bound_ride_id_extra", -1)
            presenter.selectBoundTrip(tripId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityFeedBackBinding.inflate(layoutInflater)
        // If the content view could not be set, onCreate stops here, so no views, listeners or
        // observers are set up.
        if (!setContentViewSafely(binding.root)) {
            return
        }

        initViews()
        setViewListeners()

        // The pair's flag chooses which layout is visible and which ImageView gets the picture.
        // The login click listener is cleared when authorized, so a stale listener is not left
        // attached.
        presenter.pictureStateLive.observe(this) { (picture, authorized) ->
            binding.unauthorized.unauthorizedLayout.visibility = if (authorized) View.GONE else View.VISIBLE
            binding.feedbackTickets.visibility = if (authorized) View.VISIBLE else View.GONE
            val image = if (authorized) {
                binding.emptyState.icon.visibility = View.VISIBLE
                binding.unauthorized.loginButton.setOnClickListener(null)
                binding.emptyState.icon
            } else {
                binding.unauthorized.loginButton.setOnClickListener {
                    feedBackActivityAnalytics.onLoginClick()
                    startActivity(LoginActivity.createIntent(this))
                }
                binding.unauthorized.icon.visibility = View.VISIBLE
                binding.unauthorized.icon
            }
            // A null picture shows the default flag placeholder instead.
            if (picture != null) {
                image.setImageBitmap(picture)
            } else {
                image.setImageResource(ImagePlaceholders.getImage(ImagePlaceholders.Type.Flag.Default))
            }
        }

        // Each result event shows the loader; nothing in this observer hides it again.
        presenter.resultEventLive.observe(this) {
            showLoader()
        }

        // The non-null assertion throws if the view model posts a null list.
        presenter.ticketListLive.observe(this) { result ->
            handleTickets(result!!)
        }

        presenter.ticketExistsLive.observe(this) { types ->
            val listener = ContactDialogListener.create(this, types)
            // Showing a DialogFragment after onSaveInstanceState throws IllegalStateException, so
            // the dialog is skipped instead.
            if (!supportFragmentManager.isStateSaved) listener.show(supportFragmentManager, "ticket_types_dialog")
        }
        presenter.ticketTypeSelectionLive.observe(this) { (type, id) ->
            TicketActivity.startNew(this, id, type, false)
        }

        // A null selection means there is no existing ticket to open, so the new-ticket flow
        // starts instead.
        presenter.selectedTicketLive.observe(this) {
            if (it != null) {
                onTicketSelected(it)
            } else {
                presenter.addTicket()
            }
        }

        // Asks the user to pick a trip in BindTripActivity; on RESULT_OK the launcher callback
        // passes the chosen id to selectBoundTrip.
        presenter.ticketTypeLockedLive.observe(this) {
            val intent = Intent(this, BindTripActivity::class.java)
            activityResultLauncher.launch(intent)
        }

        // The sheet's "write to support" row (onCancel3) opens the ride-bound ticket for the ride.
        presenter.boundTripPromptLive.observe(this) { (tripId, tryContactDriver) ->
            val methodsFragment = CallMethodsFragment.newInstance(tripId,
                "feedback", this, tryContactDriver, true)
            // Same state-saved guard as the ticket-types dialog.
            if (!supportFragmentManager.isStateSaved) methodsFragment.show(supportFragmentManager, "call_methods")

        }

        // Listener id 4 makes the dialog's negative answer call back (see onNegative)
        presenter.callNumberLive.observe(this) {
            if (!supportFragmentManager.isStateSaved) {
                // The last argument is the listener id that onNegative checks for.
                createDialogSimple(this, null, it, true, getString(R.string.Ok), null, null, 4)
                    .show(supportFragmentManager, dialogTag())
            }
        }
        presenter.contactLinkLive.observe(this) {
            // The error snackbar appears both for a null link and when startActivity throws, for
            // example when no installed app handles the URI.
            if (it == null || openLink(this, it).exceptionOrNull() != null) {
                showSnack(getString(R.string.ProgramErrorMsg), -1)
            }
        }
        presenter.unbindTripIdLive.observe(this) {
            // Throws if the posted trip id is null.
            ChatActivity.start(this, it!!)
        }
        presenter.successMessageLiveData.observe(this) {
            showSnack(it)
        }

    }

    override fun initViews() {
        super.initViews()

        setToolbar(binding.toolbarContainer.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.let { ab ->
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setHomeButtonEnabled(true)
            setupHomeIndicator(ab, this)
            ab.setHomeActionContentDescription(com.priravik.base.R.string.back)
            ab.setTitle(com.priravik.base.R.string.FeedBack)
        }

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        // Anchoring is enabled only when the add button uses BottomAnchorSnackBarBehavior. The
        // behavior is set back and a layout is requested so the change applies right away.
        val lp = binding.addTicket.layoutParams
        if (lp is CoordinatorLayout.LayoutParams) {
            val behavior = lp.behavior
            if (behavior is BottomAnchorSnackBarBehavior) {
                behavior.setAnchorEnabled(true)
                (binding.addTicket.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior = behavior
                binding.addTicket.requestLayout()
            }
        }
        // Shows the empty-state view when the list has no items.
        binding.recyclerView.setEmptyView(binding.emptyState.root, true)
        binding.emptyState.text.setText(R.string.feed_back_auth_text)

        val loadingBinding = binding.loading
        loadingBinding.root.setupItems(1, itemView = loadingBinding.content)
        binding.recyclerView.setLoadingView(loadingBinding.root)
        binding.unauthorized.message.setText(R.string.feed_back_auth_text)
    }

    /**
     * Only the add-ticket button gets a listener here; the login button is wired in the picture
     * observer.
     */
    override fun setViewListeners() {
        super.setViewListeners()
        binding.addTicket.setOnClickListener {
            presenter.addTicket()
        }
    }

    override fun onNegative(listenerId: Int) {
        // Only the alert built with listener id 4 triggers a call; other ids are ignored.
        if (4 == listenerId) {
            presenter.callTo()
        }
    }

    override fun onPositive(listenerId: Int) {}

    override fun onCancelled(listenerId: Int) {}

    override fun onDismissed(listenerId: Int) {}

    override fun onNeutral(listenerId: Int) {}

    /** Opens [link] in the app that handles it; a failure (no such app) is returned, not thrown. */
    private fun openLink(context: Context, link: String): Result<Unit> = runCatching {
        // The link is percent-decoded before parsing. Any exception, such as
        // ActivityNotFoundException, is captured by runCatching.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(link))))
    }

    override fun getSession(): ScreenInfo {
        return ScreenInfo("FeedBackActivity")
    }

    override fun showSnackbar(message: String?, duration: Int): Snackbar? {
        // Uses the base implementation when the helper cannot create a snackbar for the button.
        val snackbar = SnackbarHelper.make(binding.addTicket, message, duration)
            ?: return super.showSnackbar(message, duration)
        // The anchor is set only while the button is visible, so the snackbar sits above it rather
        // than covering it.
        if (binding.addTicket.visibility == View.VISIBLE) {
            snackbar.setAnchorView(binding.addTicket)
        }
        return snackbar
    }

    override fun onCancel3() {
        presenter.findBoundTicketType()
    }

    override fun onClose() {
        presenter.unbindTrip()
    }

    /**
     * Also reveals the add button, so a new ticket can be started even after loading fails.
     */
    override fun showError(e: Exception?) {
        super.showError(e)
        showSnack(getString(R.string.ProgramErrorMsg), 0)
        showAddButton()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the launcher so it no longer receives results after the activity is
        // destroyed.
        activityResultLauncher.unregister()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Repeats the onStart steps (except the picture load) for the newly delivered intent.
        presenter.handleIntent(intent)
        presenter.observeTickets()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // The order is picture, then intent, then tickets. onStop cancels the ticket observation
        // this call starts.
        presenter.loadPicture()
        presenter.handleIntent(intent)
        presenter.observeTickets()
    }

    override fun onStop() {
        super.onStop()
        presenter.cancelTicketsObservation()
    }

    override fun onTicketTypeSelected(type: KeyValue) {
        (supportFragmentManager.findFragmentByTag("ticket_types_dialog") as? DialogFragment)?.dismiss()
        presenter.onTicketTypeSelected(type)
    }

    override fun acceptsPlace(text: String?) =
        presenter.openTicketType("6", true, null).let { true }

    override fun onTicketSelected(item: Ticket) {
        TicketActivity.start(this, item)
    }

    override fun onContactSelected(contact: ContactInfo, tryContactDriver: Boolean) {
        presenter.onContactSelected(contact, tryContactDriver)
    }

    private fun handleTickets(result: List<Ticket>) {
        showAddButton()
        adapter.setTickets(result)
        // A deep link whose id query parameter parses as a Long and matches a loaded ticket opens
        // that ticket and finishes this screen. For example, ?id=42 opens ticket 42 if it is in
        // the list. A non-numeric id does nothing.
        intent?.data?.getQueryParameter("id")?.let {
            it.toLongOrNull()?.let { ticketId ->
                result.firstOrNull { it.id == ticketId }?.let {
                    onTicketSelected(it)
                    finish()
                }
            }
        }
    }

    private fun showAddButton() {
        val view = binding.addTicket
        // Returning early keeps the entrance animation from replaying when the button is already
        // visible.
        if (view.visibility == View.VISIBLE) return
        // The button starts shifted down by its own measured height and fully transparent, then
        // slides up and fades in over 200 ms.
        view.translationY = view.measuredHeight.toFloat()
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(200)
            .start()
    }

    companion object {

        /**
         * Stores tripId under the same extra key that the view model factory and the result
         * callback read.
         */
        fun start(activity: Context, tripId: Long) {
            activity.startActivity(
                createIntent(activity, FeedBackActivity::class.java, "bound_ride_id_extra" to tripId)
            )
        }
    }
}
