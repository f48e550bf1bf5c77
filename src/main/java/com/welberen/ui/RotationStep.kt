/*
 * Describes one numbered step from one wheel label to another, with titleEn, titleSi and
 * descriptionSi text.
 */
package com.welberen.ui

data class RotationStep(
    val stepNumber: Int,
    val fromWheel: String,
    val toWheel: String,
    val titleEn: String,
    val titleSi: String,
    val descriptionSi: String
)
