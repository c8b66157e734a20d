/*
 * Declares the one call that injects a ViewPhotoActivity's dependencies.
 */
package com.priravik.priravik.feature.photo

interface ViewPhotoActivityInjector {
    fun injectActivity(activity: ViewPhotoActivity)
}
