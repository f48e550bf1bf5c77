/*
 * Supplies the app's Material 3 colours through two fixed schemes, one dark and one light.
 * AppTukTukTheme picks one and hands it to MaterialTheme, so every composable inside reads its
 * colours from that scheme.
 */
package com.welberen.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's colours: dark slate surfaces, emerald accents, amber highlights.
private val DarkColors = darkColorScheme(
    primary = Color(0xFF10B981),
    onPrimary = Color.White,
    secondary = Color(0xFFF59E0B),
    onSecondary = Color(0xFF0F172A),
    background = Color(0xFF090D16),
    onBackground = Color.White,
    surface = Color(0xFF0F172A),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF1E293B),
    onSurfaceVariant = Color(0xFF94A3B8),
    outline = Color(0xFF334155)
)

/**
 * Light counterpart of DarkColors; secondary and onSecondary hold the same values as in the dark
 * scheme, so highlights keep one colour in both modes.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF059669),
    onPrimary = Color.White,
    secondary = Color(0xFFF59E0B),
    onSecondary = Color(0xFF0F172A),
    background = Color(0xFFF4F6F9),
    onBackground = Color(0xFF0F172A),
    surface = Color.White,
    onSurface = Color(0xFF0F172A),
    surfaceVariant = Color(0xFFE2E8F0),
    onSurfaceVariant = Color(0xFF475569),
    outline = Color(0xFFCBD5E1)
)

/**
 * darkTheme defaults to the system setting; callers pass it only to force one mode.
 */
@Composable
fun AppTukTukTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
