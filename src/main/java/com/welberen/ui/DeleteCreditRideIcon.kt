/*
 * Draws a small delete icon in the theme's error color and exposes it as a plain two-argument
 * function that takes a Composer.
 */
package com.welberen.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Calls forward straight into content, so they must come from inside an active composition.
 */
internal object DeleteCreditRideIcon : Function2<Composer, Int, Unit> {
    /**
     * Error color at 80% alpha, fixed at 16dp; the text is the icon's accessibility description.
     */
    private val content: @Composable () -> Unit = {
        val tint = MaterialTheme.colorScheme.error.copy(alpha = 0.8f)
        Icon(
            Icons.Default.Delete,
            "Delete Credit Ride",
            modifier = Modifier.size(16.dp),
            tint = tint,
        )
    }

    // A compiled composable lambda takes the composer and change flags as its arguments.
    @Suppress("ktlint:standard:function-signature", "UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        (content as Function2<Composer, Int, Unit>).invoke(composer, changed)
    }
}
