/*
 * Bundles a service's title and emoji with its ServiceType and default interval in km.
 */
package com.welberen.ui

data class PendingServiceReset(
    val title: String,
    val emoji: String,
    val serviceType: ServiceType,
    val defaultIntervalKm: Double
)
