/*
 * Holds one guide step's number label, title, description and emoji, all as strings.
 */
package com.welberen.ui

data class QuickGuideStep(
    val stepNum: String,
    val title: String,
    val desc: String,
    val emoji: String
)
