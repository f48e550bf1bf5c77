/*
 * Renders one category filter chip for a lazy list item and links it to selection state held by
 * the caller. The chip reads the selected category to decide whether it shows as selected. A click
 * writes both the selected category and the step index. Chips built from the same state holders
 * therefore share one selection and recompose together when it changes.
 */
package com.welberen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * Holds the caller's state objects rather than copies of their values, so clicks change the
 * caller's state directly.
 */
internal class CategoryChipItem(
    private val items: List<RotationCategory>,
    private val currentStepIndex: MutableIntState,
    private val selectedCategory: MutableState<RotationCategory?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index is not checked, so it must lie within the bounds of items.
        val category = items[index]
        // Selection is tested by equality, so a null selection leaves every chip unselected.
        val selected = selectedCategory.value == category
        // The click handler is remembered using the category and the step-index holder as keys, so
        // it is rebuilt only when one of them changes.
        FilterChip(
            selected = selected,
            onClick = remember(category, currentStepIndex) {
                {
                    // Switching category restarts the guide at its first step
                    selectedCategory.value = category
                    currentStepIndex.intValue = 0
                }
            },
            label = {
                TyreRotationChipLabel(category)
            },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = Color(0xFFD1FAE5),
                selectedLabelColor = Color(0xFF065F46),
            ),
        )
    }
}

/** A category chip's label: the category's emoji and title, as the guide's own pills show them. */
@Composable
internal fun TyreRotationChipLabel(category: RotationCategory) {
    Text(text = "${category.emoji} ${category.title}")
}
