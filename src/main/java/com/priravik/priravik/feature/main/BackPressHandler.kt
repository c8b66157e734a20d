package com.priravik.priravik.feature.main

/**
 * A screen part that sees the back press before its host. [onBackPressed] returns true when the
 * host may go on with its own back handling, false when the press was taken here.
 */
interface BackPressHandler {
    fun onBackPressed(): Boolean

    fun handleBackPress(): Boolean = onBackPressed()

    fun consumesBackPress(): Boolean = onBackPressed()

    fun canGoBack(): Boolean = onBackPressed()
}
