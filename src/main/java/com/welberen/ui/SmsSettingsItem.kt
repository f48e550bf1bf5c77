/*
 * Shows a settings row for SMS auto-detection permission that is marked as temporarily disabled. A
 * tap only shows a short toast saying so; it requests no permission and changes no state.
 */
package com.welberen.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sms
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.SmsSettingsItem(
    isDarkMode: Boolean,
    context: Context
) {
    SettingsItem(
        icon = Icons.Default.Sms,
        title = "SMS Auto-Detection Permission",
        value = "(Temporarily Disabled)",
        isDarkMode = isDarkMode,
        onClick = { 
            Toast.makeText(context, "SMS Auto-Detection feature is temporarily disabled", Toast.LENGTH_SHORT).show()
        }
    )
}
