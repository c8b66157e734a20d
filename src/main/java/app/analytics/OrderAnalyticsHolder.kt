/*
 * Declares a class that binds an AnalyticsSink to OrderAnalyticsContract.
 */
package app.analytics

import analytics.AnalyticsSink

class OrderAnalyticsHolder(private val analytics: AnalyticsSink) : OrderAnalyticsContract
