package com.priravik.priravik.feature.main

/** A tab of the main screen's bottom navigation. */
interface MainTab {
    fun refresh()

    /** `false` means the tab consumed the press. */
    fun onBackPressed(): Boolean
}
