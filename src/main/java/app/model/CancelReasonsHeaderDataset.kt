/*
 * Carries the header of a cancel-reasons screen; only title and subtitle are required.
 */
package app.model

import app.model.ServiceType

data class CancelReasonsHeaderDataset(
    val iconUrl: String?,
    val title: String,
    val subtitle: String,
    val button: String?,
    val type: ServiceType?,
    val additionalData: Any?
)
