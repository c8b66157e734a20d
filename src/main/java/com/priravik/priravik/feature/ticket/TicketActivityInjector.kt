/*
 * A single method that takes a TicketActivity to inject its dependencies.
 */
package com.priravik.priravik.feature.ticket

interface TicketActivityInjector {
    fun injectTicketActivity(activity: TicketActivity)
}
