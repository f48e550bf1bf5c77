/*
 * Shows the language settings row, whose value names the current app language and whose tap sets
 * showLanguageDialog to true so that the owner of that state can open the picker.
 */
package com.welberen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.welberen.R

@Composable
fun LazyItemScope.LanguageSettingsItem(
    isDarkMode: Boolean,
    showLanguageDialog: MutableState<Boolean>
) {
    val currentTag = getCurrentLanguageTag()
    // Only the tags "si" and "ta" get their own name; any other tag, such as "fr", falls through
    // to the English label.
    val currentLanguageName = when (currentTag) {
        "si" -> stringResource(R.string.lang_sinhala)
        "ta" -> stringResource(R.string.lang_tamil)
        else -> stringResource(R.string.lang_english)
    }

    SettingsItem(
        icon = Icons.Default.Language,
        title = stringResource(R.string.language_selection_title),
        value = currentLanguageName,
        isDarkMode = isDarkMode,
        onClick = { showLanguageDialog.value = true }
    )
}
