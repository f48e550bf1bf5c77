/*
 * Renders one vehicle-document expiry reminder as a bordered card inside a lazy list. Each
 * invocation reads the document at the index, formats its expiry date, and works out whole days
 * remaining against the current clock. It hands these values and both callbacks to
 * RemindersBottomSheetDocumentContent.
 */
package com.welberen.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.welberen.data.local.entity.VehicleDocument
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Lazy list item that shows the expiry card for the vehicle document at the given index. */
internal class VehicleDocumentItem(
    private val items: List<VehicleDocument>,
    private val onDismiss: () -> Unit,
    private val onNavigateToGarage: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val doc = items[index]
        // Only the day, English month abbreviation and year are shown, with no time of day.
        val dateStr = SimpleDateFormat("dd MMM yyyy", Locale.US).format(Date(doc.expiryDate))
        // Long division truncates toward zero, so partial days are dropped: an expiry 36 hours
        // away gives 129,600,000 / 86,400,000 = 1, and one that passed 12 hours ago gives 0, not
        // -1. The value is recomputed from the clock on every recomposition.
        val daysLeft = ((doc.expiryDate - System.currentTimeMillis()) / (1000 * 60 * 60 * 24)).toInt()
        
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
            ),
            border = BorderStroke(1.dp, Color(0xFFEF4444).copy(alpha = 0.4f))
        ) {
            RemindersBottomSheetDocumentContent(
                doc = doc,
                daysLeft = daysLeft,
                dateStr = dateStr,
                onDismiss = onDismiss,
                onNavigateToGarage = onNavigateToGarage
            )
        }
    }
}
