/*
 * Draws the trip type section of the long drop screen: a header row, then two tappable cards side
 * by side, one for a one-way empty-return trip and one for a same-day round trip.
 * LongDropTripTypeContent reads tripType from the fareResult state, tells each card whether it is
 * selected, and on a tap calls viewModel.setTripType with that card's TripType. The highlight
 * follows fareResult, not the tap itself, so a card lights up only when that state's tripType
 * changes. The two private card composables hold no state and compute no fare; they only draw
 * icons and fixed text.
 */
package com.welberen.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reading fareResult.value during composition makes this composable recompose whenever the state
 * object changes, so both cards restyle together from one value.
 */
@Composable
internal fun ColumnScope.LongDropTripTypeContent(
    viewModel: MainViewModel,
    fareResult: State<LongDropFareResult>
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Header
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(
                Icons.Default.SwapHoriz,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White
            )
            Text(
                text = "Trip Type",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // The weighted spacer takes up all the leftover width, pushing the hint text to the
            // right edge of the header row.
            Spacer(Modifier.weight(1f))
            Text(
                text = "Select your trip type",
                color = Color(0xFF94A3B8),
                fontSize = 10.sp
            )
        }

        // ── Trip Type Selector ──
        // One-Way (Empty Return) vs Two-Way (Round Trip)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // ── One-Way (Empty Return) ──
            Surface(
                onClick = { viewModel.setTripType(TripType.ONE_WAY_EMPTY_RETURN) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                color = if (fareResult.value.tripType == TripType.ONE_WAY_EMPTY_RETURN) Color(0xFF059669) else Color.Transparent,
                border = if (fareResult.value.tripType == TripType.ONE_WAY_EMPTY_RETURN) null else BorderStroke(1.dp, Color(0xFF1E2F4D))
            ) {
                // A card counts as selected only when tripType equals its own enum value, so if
                // tripType is some other value, neither card is highlighted. The selected card
                // gets the solid green fill and no border, while the other stays transparent with
                // a 1dp outline.
                OneWayEmptyReturnContent(isSelected = fareResult.value.tripType == TripType.ONE_WAY_EMPTY_RETURN)
            }

            // ── Two-Way (Round Trip) ──
            Surface(
                onClick = { viewModel.setTripType(TripType.TWO_WAY_ROUND_TRIP) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                color = if (fareResult.value.tripType == TripType.TWO_WAY_ROUND_TRIP) Color(0xFF059669) else Color.Transparent,
                border = if (fareResult.value.tripType == TripType.TWO_WAY_ROUND_TRIP) null else BorderStroke(1.dp, Color(0xFF1E2F4D))
            ) {
                // Uses the same equality test as the one-way card, so at most one of the two cards
                // can be selected at a time.
                TwoWayRoundTripContent(isSelected = fareResult.value.tripType == TripType.TWO_WAY_ROUND_TRIP)
            }
        }
    }
}

/**
 * One-Way (Empty Return) trip type card.
 */
@Composable
private fun OneWayEmptyReturnContent(isSelected: Boolean) {
    // The card's column fills the width its Surface got from weight(1f), so both cards share the
    // row equally whatever their text length.
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Only the arrow tint follows the selection, dimming when the card is not selected.
            // The title next to it stays white in both states.
            Icon(
                Icons.Default.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (isSelected) Color.White else Color(0xFFCBD5F8)
            )
            Text(
                text = "(Empty Return)",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color.White
            )
        }
        // The description is fixed text and reads the same whether or not the card is selected.
        Text(
            text = "Return empty at a reduced rate (50%). Full fare for the outbound trip.",
            fontSize = 10.sp,
            color = Color(0xFFCBD5F8),
            lineHeight = 14.sp
        )
        // Fare formula hint
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = if (isSelected) Color(0x30FFFFFF) else Color(0x1502B4D8)
        ) {
            // This hint only shows a formula as text; the actual fare comes from elsewhere and
            // arrives through LongDropFareResult. When selected, the hint sits on a translucent
            // white chip over the green card fill.
            Text(
                text = "Base + Long Drop + Stops + 50% Total KM",
                fontSize = 9.sp,
                color = if (isSelected) Color(0xFFE2E8F0) else Color(0xFFCBD5F8),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
            )
        }
    }
}

/**
 * Two-Way (Round Trip) trip type card.
 */
@Composable
private fun TwoWayRoundTripContent(isSelected: Boolean) {
    // Laid out the same way as the one-way card, with matching padding and spacing, so the two
    // cards line up when shown side by side.
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Together with the back arrow below it, this forward arrow marks an out-and-back
            // trip, whereas the one-way card shows a single forward arrow.
            Icon(
                Icons.Default.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (isSelected) Color.White else Color(0xFFCBD5F8)
            )
            Icon(
                Icons.Default.ArrowBack,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (isSelected) Color.White else Color(0xFFCBD5F8)
            )
            Text(
                text = "(Round Trip)",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color.White
            )
        }
        // Fixed text that stays the same in both selection states, just like the one-way
        // description.
        Text(
            text = "Same-day round trip with waiting time. Separate fare for each leg with free return meters.",
            fontSize = 10.sp,
            color = Color(0xFFCBD5F8),
            lineHeight = 14.sp
        )
        // Fare formula hint
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = if (isSelected) Color(0x30FFFFFF) else Color(0x1502B4D8)
        ) {
            // A display-only formula label that uses the same selected and unselected colours as
            // the one-way hint.
            Text(
                text = "Booking + Riding Fee + Waiting Cost",
                fontSize = 9.sp,
                color = if (isSelected) Color(0xFFE2E8F0) else Color(0xFFCBD5F8),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
            )
        }
    }
}
