/*
 * Wraps SettingsSurfaceContent in a rounded, shadowed card for use as one item in a lazy settings
 * list.
 */
package com.welberen.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.SettingsSurfaceItem(
    isDarkMode: Boolean
) {
    // A dark slate background is used in dark mode and plain white otherwise.
    val bgColor = if (isDarkMode) Color(0xFF1E293B) else Color.White
    // The card fills the list width, with 4dp vertical spacing between neighbouring items, 16dp
    // corners and a 2dp shadow.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        color = bgColor,
        shadowElevation = 2.dp
    ) {
        SettingsSurfaceContent()
    }
}
