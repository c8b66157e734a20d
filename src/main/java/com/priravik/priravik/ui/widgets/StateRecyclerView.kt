/*
 * A RecyclerView that switches a loading view, an empty view and its own visibility from its
 * adapter's state. An observer on the current adapter marks the list loaded on its first change
 * notification. Each setter re-runs updateState, so the views match at once.
 */
package com.priravik.priravik.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A list that shows an empty view when its adapter has no items and a loading view until the
 * adapter first reports data.
 */
class StateRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    private var emptyView: View? = null
    private var hideListWhenEmpty = false
    private var loadingView: View? = null
    private var loaded = false
    private var forceShow = false

    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = onData()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onData()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onData()
    }

    private fun onData() {
        loaded = true
        updateState()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // Unregisters from the old adapter first, while this.adapter still returns it.
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        // An adapter that already has items counts as loaded without waiting for a notification.
        if ((adapter?.itemCount ?: 0) > 0) loaded = true
        updateState()
    }

    fun setEmptyView(view: View?, hideListWhenEmpty: Boolean) {
        emptyView = view
        this.hideListWhenEmpty = hideListWhenEmpty
        updateState()
    }

    /** Keeps the list shown even while it is empty. */
    fun setForceShow(force: Boolean) {
        forceShow = force
        updateState()
    }

    fun setLoadingView(view: View?) {
        loadingView = view
        updateState()
    }

    private fun updateState() {
        // Example: an adapter set with no items shows the loading view. Once it notifies with
        // still zero items, the loading view goes and the empty view shows; with hideListWhenEmpty
        // the list itself is then GONE unless forceShow is on.
        val empty = (adapter?.itemCount ?: 0) == 0
        loadingView?.visibility = if (!loaded && loadingView != null) View.VISIBLE else View.GONE
        emptyView?.visibility = if (loaded && empty) View.VISIBLE else View.GONE
        visibility = if (hideListWhenEmpty && empty && !forceShow) View.GONE else View.VISIBLE
    }
}
