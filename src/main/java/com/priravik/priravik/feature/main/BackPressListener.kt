package com.priravik.priravik.feature.main

/** A screen that may take the back press; `false` from [onBackPressed] means it was consumed. */
interface BackPressListener {
    fun onBackPressed(): Boolean

    fun handleBackPress(): Boolean = onBackPressed()
}
