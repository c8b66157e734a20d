/*
 * Holds one form row, where isCompleted pairs the done flag with the subtitle shown once that flag
 * is true.
 */
package com.priravik.priravik.feature.identity

import app.model.AuthResponse

data class IdentityAdapterItem(
    val title: String? = null,
    val subtitle: String? = null,
    val isRequired: Boolean? = null,
    val isCompleted: Pair<Boolean, String?>? = null,
    val editType: AuthResponse.FormSection.EditType? = null
)
