package com.priravik.priravik.feature.core

/** A view a presenter may talk to while it is active. */
interface ContextView {
    val isViewActive: Boolean
}
