/*
 * Wraps the theme-toggle icon as a callable composable. The dark-mode flag, fixed at construction,
 * picks the amber sun icon when dark and the white moon icon otherwise, and invoke runs that
 * content with the caller's composer.
 */
package com.welberen.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

internal class ThemeToggleIcon(
  private val isDarkMode: Boolean
) : (Composer, Int) -> Unit {

  // A composable lambda is invoked at runtime with the composer and the change flags.
  @Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
  private val content = (@Composable {
    // The content description names the mode a tap switches to, not the mode currently shown.
    Icon(
      imageVector = if (isDarkMode) Icons.Default.WbSunny else Icons.Default.DarkMode,
      contentDescription = if (isDarkMode) "Switch to Light Mode" else "Switch to Dark Mode",
      tint = if (isDarkMode) Color(0xFFF59E0B) else Color.White
    )
  }) as (Composer, Int) -> Unit

  override fun invoke(composer: Composer, changed: Int) {
    content(composer, changed)
  }
}
