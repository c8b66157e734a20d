/*
 * Shows a list of checkable review options, optionally followed by one free-text comment row, and
 * reports every change through ReviewCallback. The init block copies the starting items, selected
 * keys and comment from the dataset into the adapter's own fields. Those fields are the working
 * state from then on. Listeners are attached once per holder in onCreateViewHolder. They read the
 * holder's position when the event fires, so recycled rows always edit the option they currently
 * show. Option rows fill positions 0 to items.size - 1, and the comment row, when present, is
 * always the last position.
 */
package com.priravik.priravik.feature.trip.review

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.model.KeyValue

import com.google.android.material.textfield.TextInputLayout
import com.priravik.base.R
import com.priravik.tools.AbsTextWatcher

class ReviewAdapter(private val callback: ReviewCallback, private val dataset: ReviewDataset?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the adapter's state after each user edit; onKeysChanged gets the adapter's own
     * mutable set rather than a snapshot.
     */
    interface ReviewCallback {
        fun onCommentChanged(comment: String)
        fun onKeysChanged(keys: HashSet<String>)
    }

    class ReviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.text)
        val checkBox: CheckBox = itemView.findViewById(R.id.checkBox)
    }

    class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val commentLayout: TextInputLayout = itemView.findViewById(R.id.tilComment)
        val commentEditText: EditText = itemView.findViewById(R.id.etComment)
    }

    companion object {
        /**
         * View type ids returned by getItemViewType; onCreateViewHolder treats any id other than
         * textView as a comment row.
         */
        private const val textView = 1
        private const val commentView = 2
    }

    private var items = listOf<KeyValue>()
    private var selectedKeys = hashSetOf<String>()
    private var comment = ""

    init {
        setData(dataset?.items, dataset?.keys, dataset?.comment)
    }

    /**
     * Null arguments become an empty list, an empty set and an empty comment, so a null dataset
     * yields an empty adapter.
     */
    private fun setData(items: List<KeyValue>?, keys: HashSet<String>?, comment: String?) {
        this.items = items ?: listOf()
        // Keys are copied into a new set, so toggling boxes never changes the set held by the
        // dataset.
        this.selectedKeys = if (keys == null) hashSetOf() else HashSet(keys)
        this.comment = comment ?: ""
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            textView -> {
                val item = items[position]
                val tempHolder = holder as ReviewViewHolder
                tempHolder.titleView.text = item.value
                tempHolder.checkBox.isChecked = selectedKeys.contains(item.key)
            }
            commentView -> {
                val holder = holder as CommentViewHolder
                // setText fires the watcher added in onCreateViewHolder, so binding also sends the
                // current comment to onCommentChanged.
                holder.commentEditText.setText(this.comment)
                // Moves the cursor to the end of the text; any exception from setSelection is
                // swallowed, for example if an input filter left fewer characters than
                // comment.length.
                runCatching {
                    holder.commentEditText.setSelection(this.comment.length)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            textView -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_review, parent, false)
                val holder = ReviewViewHolder(view)
                // Tapping anywhere on the row toggles the box, which then goes through the
                // checked-change listener below.
                holder.itemView.setOnClickListener { holder.checkBox.toggle() }
                holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
                    val position = holder.adapterPosition
                    // A holder that is not bound to an adapter position is ignored, since there is
                    // no item to index.
                    if (position == RecyclerView.NO_POSITION) return@setOnCheckedChangeListener
                    val key = items[position].key
                    // Checking adds the key, or an empty string when the key is null; unchecking
                    // removes the key as it is.
                    if (isChecked) this.selectedKeys.add(key ?: "") else selectedKeys.remove(key)
                    this.callback.onKeysChanged(selectedKeys)
                }
                holder
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_review_comment, parent, false)
                val holder = CommentViewHolder(view)
                holder.commentEditText.addTextChangedListener(object : AbsTextWatcher() {
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        comment = s.toString()
                        callback.onCommentChanged(comment)
                    }
                })
                holder
            }
        }
    }

    override fun getItemCount(): Int {
        // One extra row is counted for the comment only when dataset.hasComment is true; with 3
        // items and a comment this returns 4.
        return items.size + if (dataset?.hasComment == true) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 items and a comment, position 3 is the comment row and positions 0 to 2 are
        // options.
        return if (dataset?.hasComment == true && position == itemCount - 1) commentView
        else textView
    }
}
