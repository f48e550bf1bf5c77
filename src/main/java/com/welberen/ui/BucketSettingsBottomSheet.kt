/*
 * Edits three allocation percentages in a bottom sheet, keeping local copies seeded from the
 * parameters. Each slider snaps to whole numbers within its own range. The rounded values are
 * summed, and that total is shown and decides whether Save is enabled. Saving hands the local
 * values to onSave, while dismissing drops them.
 */
package com.welberen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welberen.R
import kotlin.math.roundToInt

/** The smart-bucket rules sheet, opened from the analytics screen and from the settings. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BucketSettingsBottomSheet(
    investment: Float,
    saving: Float,
    personal: Float,
    onDismiss: () -> Unit,
    onSave: (Float, Float, Float) -> Unit
) {
    // The sheet opens fully expanded, skipping the half-open state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    
    // Keyed remember with no keys, so the parameters seed these values only on first composition;
    // later changes to them while the sheet is open are ignored.
    var invValue by remember { mutableFloatStateOf(investment) }
    var savValue by remember { mutableFloatStateOf(saving) }
    var perValue by remember { mutableFloatStateOf(personal) }
    
    // Saving is allowed only when the rounded percentages add up to 100
    val invInt = invValue.roundToInt()
    val savInt = savValue.roundToInt()
    val perInt = perValue.roundToInt()
    // The ranges allow totals from 80 to 120; 50 + 25 + 25 gives 100 and is valid, while 60 + 30 +
    // 30 gives 120. A starting value of 24.6 counts as 25.
    val total = invInt + savInt + perInt
    
    // The same flag colors the total and enables the Save button.
    val isValid = total == 100
    
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.bucket_rules_title),
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleLarge
            )
            
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(stringResource(R.string.bucket_rules_total), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // Uses the theme's primary color when the total is exactly 100 and a fixed
                        // other color otherwise.
                        Text(
                            text = "$total%", 
                            color = if (isValid) MaterialTheme.colorScheme.primary else Color(0xFFEF4444),
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
            }
            
            // Investment Slider
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(stringResource(R.string.investment_rule_label), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    // Shows the rounded value, the same number the total uses.
                    Text("${invInt}%", color = Color(0xFF10B981), fontWeight = FontWeight.ExtraBold)
                }
                // Coercing and rounding in onValueChange makes the slider move in whole-number
                // steps from 40 to 60 without a steps setting.
                Slider(
                    value = invValue,
                    onValueChange = { invValue = it.coerceIn(40f, 60f).roundToInt().toFloat() },
                    valueRange = 40f..60f,
                    colors = SliderDefaults.colors(
                        thumbColor = Color(0xFF10B981),
                        activeTrackColor = Color(0xFF10B981),
                        inactiveTrackColor = Color(0xFF10B981).copy(alpha = 0.24f)
                    )
                )
            }
            
            // Saving Slider
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(stringResource(R.string.savings_rule_label), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text("${savInt}%", color = Color(0xFFF59E0B), fontWeight = FontWeight.ExtraBold)
                }
                // Saving and personal share the same 20–30 range and snap to whole numbers in the
                // same way.
                Slider(
                    value = savValue,
                    onValueChange = { savValue = it.coerceIn(20f, 30f).roundToInt().toFloat() },
                    valueRange = 20f..30f,
                    colors = SliderDefaults.colors(
                        thumbColor = Color(0xFFF59E0B),
                        activeTrackColor = Color(0xFFF59E0B),
                        inactiveTrackColor = Color(0xFFF59E0B).copy(alpha = 0.24f)
                    )
                )
            }
            
            // Personal Slider
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(stringResource(R.string.personal_rule_label), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text("${perInt}%", color = Color(0xFF38BDF8), fontWeight = FontWeight.ExtraBold)
                }
                // Clamped and rounded like the other two, so after dragging, perValue is always a
                // whole number from 20 to 30.
                Slider(
                    value = perValue,
                    onValueChange = { perValue = it.coerceIn(20f, 30f).roundToInt().toFloat() },
                    valueRange = 20f..30f,
                    colors = SliderDefaults.colors(
                        thumbColor = Color(0xFF38BDF8),
                        activeTrackColor = Color(0xFF38BDF8),
                        inactiveTrackColor = Color(0xFF38BDF8).copy(alpha = 0.24f)
                    )
                )
            }
            
            // Passes the local float values. A slider never touched passes its starting value as
            // given, whereas the check above used its rounded value.
            Button(
                onClick = { onSave(invValue, savValue, perValue) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = isValid,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
            ) {
                Text(stringResource(R.string.save_allocation_btn), fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
