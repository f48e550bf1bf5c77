/*
 * Renders one scheduled-hire reminder as a bordered card inside a lazy list. The list, the two
 * callbacks and the Context are captured when the item is built. Each invocation looks up the
 * entry by index, formats its timestamp and passes the resolved name, phone and formatted date to
 * RemindersBottomSheetHireContent. The caller must supply an index within items.
 */
package com.welberen.ui

import android.content.Context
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
import com.welberen.data.local.entity.ScheduledHireWithCustomer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Lazy list item that shows the reminder card for the scheduled hire at the given index. */
internal class ScheduledHireItem(
    private val items: List<ScheduledHireWithCustomer>,
    private val onDismiss: () -> Unit,
    private val onNavigateToHirePlanner: () -> Unit,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside items, so the lazy list's item
        // count must match this list's size.
        val hire = items[index]
        val sh = hire.scheduledHire
        val name = hire.resolvedClientName
        val phone = hire.resolvedClientPhone
        // A new formatter is made on each call, so no formatter instance is shared across
        // compositions. Locale.US keeps month names and the AM/PM marker in English, while the
        // device's default time zone decides the hour shown.
        val dateStr = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date(sh.timestampInMillis))
        
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
            ),
            border = BorderStroke(1.dp, Color(0xFFF59E0B).copy(alpha = 0.3f))
        ) {
            RemindersBottomSheetHireContent(
                sh = sh,
                name = name,
                dateStr = dateStr,
                onDismiss = onDismiss,
                onNavigateToHirePlanner = onNavigateToHirePlanner,
                phone = phone,
                context = context
            )
        }
    }
}
