package com.welberen.ui

/**
 * FAQ category with its title resource and icon emoji.
 */
data class FaqCategory(
    val titleResId: Int,
    val iconEmoji: String
)
