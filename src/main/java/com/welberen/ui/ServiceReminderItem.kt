/*
 * Holds one reminder's id, title and subtitle; isCritical is false unless given.
 */
package com.welberen.ui

data class ServiceReminderItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val isCritical: Boolean = false
)
