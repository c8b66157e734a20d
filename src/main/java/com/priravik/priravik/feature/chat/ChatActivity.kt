/*
 * Shows a trip's chat with its driver and sends the client's messages. The activity builds
 * TripChatViewModel itself through a factory, handing it the injected repositories and the
 * launching intent, and afterwards only observes its live data: loading, driver name, input state,
 * the chat, trip ended, trip not found, send status and call replies. A closed chat, an ended
 * trip, or chatEnabled false each turn the input off, and a later chatEnabled true turns it back
 * on. The adapter redraws the whole list on each update.
 */
package com.priravik.priravik.feature.chat

import analytics.ScreenInfo
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.ChatTracker
import app.databinding.ActivityChatBinding
import app.databinding.ItemChatMessageBinding
import app.interactor.NetworkHelper
import app.interactor.SessionRepository
import app.interactor.TripRepository
import chat.ChatInfo
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseActivity
import extras.TripExtras
import java.util.Date
import javax.inject.Inject
import result.ApiResult

/**
 * The chat of a trip with its driver: the messages (polled by [TripChatViewModel]) and a field to
 * write. Opened with the trip id ("ride_id") or a deep link carrying "id".
 */
class ChatActivity : BaseActivity() {

    @Inject
    lateinit var sessionRepository: SessionRepository

    @Inject
    lateinit var networkHelper: NetworkHelper

    @Inject
    lateinit var tripRepository: TripRepository

    @Inject
    lateinit var chatTracker: ChatTracker

    private lateinit var binding: ActivityChatBinding
    private val adapter = MessagesAdapter()

    /**
     * Created on first access, in onCreate; the factory passes the launching intent, or an empty
     * one when there is none, so the view model always gets extras to read.
     */
    private val viewModel: TripChatViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = TripChatViewModel(
                sessionRepository, memoryCache, networkHelper, tripRepository, pictureCache,
                chatTracker, debugManager, intent ?: Intent(),
            ) as T
        }
    }

    override fun getSession(): ScreenInfo = ScreenInfo("ChatActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatBinding.inflate(layoutInflater)
        // When the content view can't be set, setup stops here and no observers are attached.
        if (!setContentViewSafely(binding.root)) return

        setToolbar(binding.toolbar)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.h5_chat_title)
        }

        // stackFromEnd anchors a short list at the bottom, so the newest message sits above the
        // input.
        binding.rvMessages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.rvMessages.adapter = adapter
        binding.bSend.setOnClickListener {
            // Whitespace-only text sends nothing, and the field is cleared only after
            // sendStatusData reports success.
            val text = binding.etMessage.text?.toString()?.trim().orEmpty()
            if (text.isNotEmpty()) viewModel.sendMessage(text)
        }

        viewModel.refreshing.observe(this) { binding.pbLoading.visibility = if (it == true) View.VISIBLE else View.GONE }
        // A null or blank driver name falls back to the chat title.
        viewModel.driverName.observe(this) { name ->
            supportActionBar?.title = name?.takeIf { it.isNotBlank() } ?: getString(R.string.h5_chat_title)
        }
        viewModel.chatEnabled.observe(this) { setInputEnabled(it == true) }
        viewModel.chatInfoData.observe(this) { showChat(it) }
        viewModel.tripEndedData.observe(this) {
            binding.tvClosed.visibility = View.VISIBLE
            setInputEnabled(false)
        }
        viewModel.tripNotFoundData.observe(this) {
            Toast.makeText(this, R.string.h5_chat_trip_not_found, Toast.LENGTH_SHORT).show()
            finish()
        }
        // Send is disabled only while a send is Loading; any other status turns it back on.
        viewModel.sendStatusData.observe(this) { status ->
            binding.bSend.isEnabled = status !is ApiResult.Loading
            when (status) {
                is ApiResult.Success<*> -> binding.etMessage.setText("")
                is ApiResult.Error -> showSnack(status.message ?: getString(R.string.ProgramErrorMsg))
                else -> {}
            }
        }
        viewModel.callResponseData.observe(this) { text -> if (!text.isNullOrBlank()) showSnack(text) }
    }

    private fun setInputEnabled(enabled: Boolean) {
        binding.etMessage.isEnabled = enabled
        binding.bSend.isEnabled = enabled
    }

    private fun showChat(chat: ChatInfo?) {
        val messages = chat?.messages.orEmpty()
        adapter.submit(messages)
        binding.tvEmpty.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
        // Each update scrolls to the newest message.
        if (messages.isNotEmpty()) binding.rvMessages.scrollToPosition(messages.lastIndex)
        // The comparison with false keeps a null chat from turning the input off; an open chat
        // leaves the input as it is.
        if (chat?.isOpen() == false) {
            binding.tvClosed.visibility = View.VISIBLE
            setInputEnabled(false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** The messages: the client's on the right, the driver's on the left. */
    private class MessagesAdapter : RecyclerView.Adapter<MessagesAdapter.Holder>() {
        private var items: List<ChatInfo.ChatMessage> = emptyList()

        /**
         * The list is replaced and every row is redrawn, with no diffing.
         */
        fun submit(messages: List<ChatInfo.ChatMessage>) {
            items = messages
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemChatMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val message = items[position]
            val binding = holder.binding
            binding.tvText.text = message.text
            // A null date leaves the time empty; otherwise the value is read as epoch milliseconds
            // and formatted in the device's time format.
            binding.tvDate.text = message.date?.let { DateFormat.getTimeFormat(binding.root.context).format(Date(it)) }
            // The row and the text's own layout gravity both follow fromClient: END for the
            // client, START for the driver.
            binding.llRoot.gravity = if (message.fromClient) Gravity.END else Gravity.START
            (binding.tvText.layoutParams as? LinearLayout.LayoutParams)?.gravity =
                if (message.fromClient) Gravity.END else Gravity.START
        }

        override fun getItemCount(): Int = items.size

        class Holder(val binding: ItemChatMessageBinding) : RecyclerView.ViewHolder(binding.root)
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, tripId: Long): Intent =
            TripExtras.putTripId(Intent(context, ChatActivity::class.java), tripId)

        @JvmStatic
        fun start(context: Context, tripId: Long) {
            context.startActivity(createIntent(context, tripId))
        }
    }
}
