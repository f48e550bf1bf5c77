/*
 * Holds one FAQ entry; its category defaults to R.string.faq_cat_all when omitted.
 */
package com.welberen.ui

import com.welberen.R

data class FaqItemData(
    val question: String,
    val answer: String,
    val emoji: String,
    val categoryResId: Int = R.string.faq_cat_all
)
