package com.priravik.priravik.feature.route

import androidx.core.view.isVisible
import com.priravik.priravik.ui.widgets.RoutePointView

internal var RoutePointView.isCommentVisible: Boolean
    get() = commentView.isVisible
    set(value) = setCommentVisible(value)

internal val RoutePointView.isButtonHintVisible: Boolean
    get() = isButtonHintVisible()

/** Shows an address given for the point (a meet point...) in its comment chip. */
internal fun RoutePointView.setCommentAddress(address: CharSequence?) = setCommentText(address, false)
