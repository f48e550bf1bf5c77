/*
 * Renders a full-width pill button that asks its caller to open the settle dialog by setting a
 * caller-owned MutableState to true. It never resets that flag, so closing the dialog is the
 * caller's job. Whether it is enabled and what it says both follow from totalDue > 0. Zero or
 * negative totals therefore give a grey, inert button with the already-settled message.
 */
package com.welberen.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welberen.R
import java.util.Locale

// Settle button; disabled once nothing is due, and opens the settle dialog when tapped.
@Composable
internal fun SettlePaymentBox(totalDue: Double, showSettlePaymentDialog: MutableState<Boolean>) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // onClick only fires while enabled, so the dialog cannot be opened when nothing is due;
        // the test tag lets UI tests find the button.
        Button(
            onClick = { showSettlePaymentDialog.value = true },
            modifier = Modifier.fillMaxWidth().height(52.dp).testTag("SettlePaymentButton"),
            enabled = totalDue > 0,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF10B981),
                disabledContainerColor = Color(0xFF334155)
            )
        ) {
            // The icon has no content description because the label beside it already carries the
            // meaning for accessibility.
            Icon(Icons.Default.Payments, null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            // The amount is formatted with the same US pattern as DueStatusText and passed as a
            // format argument, so 2500.0 enters the resource string as "2,500.00".
            Text(
                if (totalDue > 0) stringResource(R.string.settle_payment_button, String.format(Locale.US, "%,.2f", totalDue)) else stringResource(R.string.payment_already_settled),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
