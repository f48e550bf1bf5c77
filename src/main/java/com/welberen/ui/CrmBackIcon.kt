/*
 * Wraps a white auto-mirrored back arrow, described as "Back", in an object usable wherever a
 * function of the composer and change flags is expected; each call forwards both values to one
 * stored content lambda.
 */
package com.welberen.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

/**
 * As an object it has a single shared instance, so every caller receives the same function value.
 */
internal object CrmBackIcon : Function2<Composer, Int, Unit> {
    /**
     * Built once when the object initialises. invoke reuses this instance on every call instead of
     * creating a new lambda.
     */
    private val content: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint =
                Color.White,
        )
    }

    // A compiled composable lambda takes the composer and change flags as its arguments.
    @Suppress("ktlint:standard:function-signature", "UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        (content as Function2<Composer, Int, Unit>).invoke(composer, changed)
    }
}
