/*
 * Serializable texts for InfoDialogFragment, carried in its Bundles; a null field counts as unset.
 */
package com.priravik.priravik.ui.widgets

import java.io.Serializable

data class DialogInfo(
    val title: String? = null,
    var message: String? = null,
    var okButton: String? = null,
    val cancelButton: String? = null,
    val neutralButton: String? = null
) : Serializable
