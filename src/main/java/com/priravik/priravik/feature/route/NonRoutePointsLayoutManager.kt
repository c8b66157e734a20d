package com.priravik.priravik.feature.route

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/** Lays the extra route points out one under another inside the panel, which does the scrolling. */
internal class NonRoutePointsLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun canScrollVertically(): Boolean = false
}
