package com.priravik.priravik.feature.main

/** What a tab asks of the main screen that hosts it. */
interface MainCallbacks {
    fun openScreen(screen: String)
}
