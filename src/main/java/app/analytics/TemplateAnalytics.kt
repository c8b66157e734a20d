/*
 * Analytics hooks for the template editing screen: template adding, deletion, history, colour and
 * icon steps, and route point selection.
 */
package app.analytics

import app.model.RoutePoint

interface TemplateAnalytics {

    fun onColourClick()

    fun onDeleteTemplatesClick()

    fun onPointSelected(point: RoutePoint, isEditing: Boolean)

    fun onAddTemplateHistory(favoriteType: Int)

    fun onTemplateHistory(favoriteType: Int)

    fun onAddTemplateClick(isRide: Boolean)

    fun onAddTemplateReady()

    fun onDeleteTemplates(tpValue: String)

    fun onDeleteAllAddressesShown()

    fun onTemplateIconsCreated()

    fun onAddTemplate()

    fun onDeleteAllAddressesClick()
}
