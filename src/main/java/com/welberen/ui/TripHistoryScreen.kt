/*
 * Shows a scrollable trip log built from the view model's trips, with summary totals, a row of
 * chips for narrowing it to one vehicle, and one card per trip. Four view model flows are
 * collected as state. Two local values drive the rest: the chosen vehicle id and the trip whose
 * receipt is open. The filtered list feeds both the totals and the cards. Tapping a card stores
 * that trip, which shows a receipt bottom sheet composed after the Scaffold until its dismiss
 * callback clears the trip.
 */
package com.welberen.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welberen.data.local.entity.Trip
import com.welberen.util.ServiceStateUtil

/**
 * The isDarkMode default is read from the current context during composition. This screen never
 * stores the flag; it only passes changes out through onDarkModeChange.
 */
@Composable
fun TripHistoryScreen(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    onOpenDrawer: () -> Unit = {},
    isDarkMode: Boolean = ServiceStateUtil.isDarkModeEnabled(LocalContext.current),
    onDarkModeChange: (Boolean) -> Unit = {}
) {
    // Collection is tied to the lifecycle, so these values stop updating while the screen is below
    // the started state.
    val trips by viewModel.trips.collectAsStateWithLifecycle()
    val vehicles by viewModel.vehicles.collectAsStateWithLifecycle()
    val activeVehicle by viewModel.activeVehicle.collectAsStateWithLifecycle()
    val driver by viewModel.driver.collectAsStateWithLifecycle()

    // Null means all vehicles. Plain remember keeps these only while the screen stays in
    // composition, so an activity recreation resets the filter and closes any open receipt.
    var selectedVehicleFilterId by remember { mutableStateOf<Long?>(null) }
    var selectedTripForReceipt by remember { mutableStateOf<Trip?>(null) }

    // Derived/filtered trips based on selected vehicle
    val filteredTrips = remember(trips, selectedVehicleFilterId) {
        // Keyed on both trips and the filter id, so the list is recomputed only when either
        // changes. An id that matches no trip gives an empty list, which shows the empty message
        // below.
        if (selectedVehicleFilterId == null) {
            trips
        } else {
            trips.filter { it.vehicleId == selectedVehicleFilterId }
        }
    }

    // Summary totals for the filtered trips
    val totalKm = remember(filteredTrips) {
        // Recomputed only when the filtered list changes. An empty list sums to zero, and trips of
        // 3 and 4 km give 7.
        filteredTrips.sumOf { it.distanceKm }
    }
    val totalRevenue = remember(filteredTrips) {
        filteredTrips.sumOf { it.amount }
    }

    val scrollState = rememberScrollState()

    // The 110 dp bottom padding comes after verticalScroll, so it is extra scrollable space below
    // the last card rather than a fixed inset.
    Scaffold(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(scrollState)
                .padding(bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // A missing driver falls back to the literal name "Driver".
            ScreenHeader(
                title = "Trip History Log",
                subtitle = "Virtual Meter Rides & Digital Receipts",
                driverName = driver?.name ?: "Driver",
                activeVehicle = activeVehicle,
                isDarkMode = isDarkMode,
                onDarkModeChange = onDarkModeChange,
                onOpenDrawer = onOpenDrawer,
                onBack = onBack
            )

            // Summary Card
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The card uses fixed dark colors whatever isDarkMode is.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFF0F172A)
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
                    border = BorderStroke(1.dp, Color(0xFF1E293B))
                ) {
                    TripSummary(
                        trips = filteredTrips,
                        totalKm = totalKm,
                        totalRevenue = totalRevenue
                    )
                }

                // Vehicle filter row
                if (vehicles.isNotEmpty()) {
                    // The whole chip row is hidden when there are no vehicles, even if trips
                    // exist.
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(vertical = 2.dp)
                    ) {
                        // The leading chip resets the filter to null, which shows every trip
                        // again.
                        item {
                            AllVehiclesChip(
                                selectedId = selectedVehicleFilterId,
                                onSelect = { selectedVehicleFilterId = null }
                            )
                        }
                        // Chips are keyed by vehicle id so they keep their identity when the list
                        // changes. Duplicate ids would break the keyed lazy row.
                        items(vehicles, key = { it.id }) { vehicle ->
                            VehicleFilterChip(
                                vehicle = vehicle,
                                selectedId = selectedVehicleFilterId,
                                onSelect = { selectedVehicleFilterId = it }
                            )
                        }
                    }
                }

                // Only this heading and the empty-state surface switch colors with dark mode.
                Text(
                    text = "RECORDED TRIPS",
                    color = if (isDarkMode) Color(0xFFF8FAFC) else Color(0xFF1E293B),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.sp
                )

                // The trip logs list
                if (filteredTrips.isEmpty()) {
                    // Shown both when no trips exist and when the chosen vehicle has none.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = if (isDarkMode) Color(0xFF1E293B) else Color.White,
                        shadowElevation = 1.dp
                    ) {
                        EmptyTripsMessage()
                    }
                } else {
                    // A plain Column is used because a lazy vertical list cannot be measured
                    // inside the unbounded height of verticalScroll. Every filtered trip is
                    // therefore composed at once.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Tapping a card only records the trip; the sheet itself is composed
                        // outside the Scaffold below.
                        filteredTrips.forEach { trip ->
                            TripHistoryCardItem(
                                trip = trip,
                                isDarkMode = isDarkMode,
                                onClick = { selectedTripForReceipt = trip }
                            )
                        }
                    }
                }
            }
        }
    }

    // Trip Receipt Bottom Sheet
    selectedTripForReceipt?.let { trip ->
        val driverName = trip.driverName.ifBlank { driver?.name ?: "Driver" }
        // The driver name above falls back to the current driver's name, then "Driver", when the
        // trip's own is blank. The vehicle number is passed on with no fallback.
        val vehicleNumber = trip.vehicleNumber
        // The receipt takes the driver and vehicle number recorded with the trip itself.
        TripReceiptModalBottomSheet(
            trip = trip,
            driverName = driverName,
            vehicleNumber = vehicleNumber,
            onDismiss = { selectedTripForReceipt = null }
        )
    }
}
