/*
 * Draws the shared top bar and the vehicle picker sheet. ScreenHeader keeps no state and only
 * reports taps. The avatar calls onOpenDrawer, and the theme icon calls onDarkModeChange with the
 * opposite of isDarkMode. The optional back arrow calls onBack, and the vehicle chip calls
 * onVehicleClick when one is given. A screen can open QuickVehicleSwitcherBottomSheet from that
 * callback, passing its own list and active id. The sheet reports the chosen id through onSelect
 * and leaves closing to its caller.
 */
package com.welberen.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welberen.R
import com.welberen.data.local.entity.Vehicle

/**
 * The edge-to-edge header of the main screens: the driver's avatar opens the drawer, the vehicle
 * chip opens the quick vehicle switcher (when the screen passes onVehicleClick), the icon on the
 * right switches the theme. Screens shown over the tabs pass onBack for a back arrow.
 */
@Composable
fun ScreenHeader(
    title: String,
    subtitle: String,
    driverName: String,
    activeVehicle: Vehicle?,
    isDarkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    onOpenDrawer: () -> Unit,
    modifier: Modifier = Modifier,
    onVehicleClick: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null
) {
    // Green in light mode and dark slate in dark mode. Only the bottom corners are rounded.
    Surface(
        modifier = modifier.fillMaxWidth().testTag("ScreenHeader"),
        color = if (isDarkMode) Color(0xFF0F172A) else Color(0xFF059669),
        shape = RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp)
    ) {
        Column(
            modifier = Modifier.statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back arrow comes first in the row and appears only when onBack is given.
                if (onBack != null) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back), tint = Color.White)
                    }
                }
                // The avatar shows the driver's initial and opens the drawer.
                Surface(
                    onClick = onOpenDrawer,
                    shape = CircleShape,
                    color = Color(0xFF10B981),
                    border = BorderStroke(2.dp, Color.White.copy(alpha = 0.3f)),
                    modifier = Modifier.size(42.dp).testTag("HeaderAvatar")
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The initial is the first character after trimming, upper-cased, so "
                        // amal" gives A. A blank name falls back to D.
                        Text(driverName.trim().take(1).uppercase().ifEmpty { "D" }, color = Color.White,
                            fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    }
                }
                Spacer(Modifier.width(12.dp))
                // Takes the width left between the avatar and the theme icon. A long title or
                // subtitle is cut to one line ending in an ellipsis.
                Column(Modifier.weight(1f)) {
                    Text(title, color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(subtitle, color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Flips the theme by passing the opposite of the current mode; the header keeps no
                // theme state of its own.
                IconButton(onClick = { onDarkModeChange(!isDarkMode) }, modifier = Modifier.testTag("ThemeToggle")) {
                    ThemeToggleIcon(isDarkMode)(currentComposer, 0)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A weight with fill = false lets the greeting shrink and ellipsize only when
                // space runs out, so the chip keeps its full width.
                Text(stringResource(R.string.header_greeting, driverName), color = Color.White,
                    fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                Spacer(Modifier.width(8.dp))
                // Clickable only when onVehicleClick is given. Otherwise the chip is plain text
                // with no arrow.
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = Color.White.copy(alpha = 0.15f),
                    modifier = Modifier.testTag("HeaderVehicleChip")
                        .then(if (onVehicleClick != null) Modifier.clickable(onClick = onVehicleClick) else Modifier)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The active vehicle's emoji and nickname, or the no-vehicle text.
                        Text(
                            activeVehicle?.let { "${it.vehicleType.emoji} ${it.nickname}" }
                                ?: stringResource(R.string.header_no_vehicle),
                            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1
                        )
                        if (onVehicleClick != null) {
                            Icon(Icons.Default.KeyboardArrowDown, null, tint = Color.White, modifier = Modifier.size(18.dp))
                        }
                    }
                }
            }
        }
    }
}

/** Lists the vehicles; a tap hands the vehicle's id to onSelect. The active one is ticked. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickVehicleSwitcherBottomSheet(
    vehicles: List<Vehicle>,
    activeId: Long?,
    onDismiss: () -> Unit,
    onSelect: (Long) -> Unit
) {
    // Opens fully expanded, skipping the half-height state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = Color(0xFF0F172A)
    ) {
        Text(
            stringResource(R.string.switch_vehicle_title),
            color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp,
            modifier = Modifier.padding(horizontal = 20.dp)
        )
        // With no vehicles, a hint shows above the list, which then draws nothing.
        if (vehicles.isEmpty()) {
            Text(stringResource(R.string.header_no_vehicle), color = Color(0xFF94A3B8),
                modifier = Modifier.padding(20.dp))
        }
        LazyColumn(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 12.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Rows are keyed by vehicle id, so LazyColumn keeps each row's identity when the list
            // changes. The ids must be unique, since LazyColumn rejects duplicate keys.
            items(vehicles, key = { it.id }) { v ->
                val isActive = v.id == activeId
                // A tap reports the id and leaves the sheet open; closing it is up to the caller.
                Surface(
                    onClick = { onSelect(v.id) },
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFF1E293B),
                    border = BorderStroke(1.dp, if (isActive) Color(0xFF10B981) else Color(0xFF334155)),
                    modifier = Modifier.fillMaxWidth().testTag("SwitchVehicle_${v.id}")
                ) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(v.vehicleType.emoji, fontSize = 22.sp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(v.nickname, color = Color.White, fontWeight = FontWeight.Bold)
                            // Blank parts are dropped before joining, so a brand and number alone
                            // give "brand · number". If all three are blank, the line is empty.
                            Text(listOf(v.brand, v.model, v.vehicleNumber).filter { it.isNotBlank() }.joinToString(" · "),
                                color = Color(0xFF94A3B8), fontSize = 12.sp)
                        }
                        if (isActive) Icon(Icons.Default.CheckCircle, null, tint = Color(0xFF10B981))
                    }
                }
            }
        }
    }
}
