/*
 * Functional interface, so a lambda taking the screen string can implement it.
 */
package com.priravik.priravik.feature.main

fun interface ScreenNavigator {

    fun openScreen(screen: String)

}
