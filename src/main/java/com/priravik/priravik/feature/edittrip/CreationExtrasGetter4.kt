/*
 * Supplies view model creation extras from the given function when it is non-null, and otherwise
 * falls back to the activity's default extras.
 */
package com.priravik.priravik.feature.edittrip

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasGetter4(
    private val function: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke() = function?.invoke() ?: activity.defaultViewModelCreationExtras
}
