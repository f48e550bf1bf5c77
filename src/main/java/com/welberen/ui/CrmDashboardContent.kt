/*
 * Lays out the CRM dashboard body. It shows a header, a dark card with expected income and
 * unsettled credit rides, a roster title, and then either an empty-roster message or a scrolling
 * customer list. All data arrives as State and MutableState holders owned by the caller. This
 * function writes only the vehicle-switcher flag, through the header's vehicle tap. It passes the
 * three customer MutableStates and the unsettled-rides holder unchanged to each row, so writes
 * from row buttons land in holders the caller owns.
 */
package com.welberen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welberen.R
import com.welberen.data.local.entity.CreditRide
import com.welberen.data.local.entity.Customer
import com.welberen.data.local.entity.Driver
import com.welberen.data.local.entity.Vehicle

// Scaffold content of CrmDashboardScreen.
@Composable
internal fun CrmDashboardContent(
    innerPadding: PaddingValues,
    isDarkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    onOpenDrawer: () -> Unit,
    customersState: State<List<Customer>>,
    driverState: State<Driver?>,
    activeVehicleState: State<Vehicle?>,
    showQuickVehicleSwitcherSheetState: MutableState<Boolean>,
    unsettledCreditRidesState: State<List<CreditRide>>,
    onCustomerSelect: (Customer) -> Unit,
    totalExpectedIncomeState: State<Double>,
    selectedCustomerForCreditRideState: MutableState<Customer?>,
    customerToEditState: MutableState<Customer?>,
    customerToDeleteState: MutableState<Customer?>
) {
    // Reading through `by` reads `.value` on each access, so this composable subscribes to each
    // holder it reads and recomposes when that holder changes.
    val customers by customersState
    val driver by driverState
    val activeVehicle by activeVehicleState
    // As a `var` delegate, assignment goes through MutableState's setValue, so setting it to true
    // in the header callback updates the caller's holder directly.
    var showQuickVehicleSwitcherSheet by showQuickVehicleSwitcherSheetState
    val unsettledCreditRides by unsettledCreditRidesState
    val totalExpectedIncome by totalExpectedIncomeState
    var selectedCustomerForCreditRide by selectedCustomerForCreditRideState
    var customerToEdit by customerToEditState
    var customerToDelete by customerToDeleteState

    // The outer column fills the scaffold area minus innerPadding so content clears the scaffold's
    // bars. The header sits here at full width, outside the inner column's side margins.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Vehicle chip tap opens the quick vehicle switcher sheet.
        ScreenHeader(
            title = stringResource(R.string.crm_header_title),
            subtitle = stringResource(R.string.crm_registered_count, customers.size),
            driverName = driver?.name ?: "Driver",
            activeVehicle = activeVehicle,
            isDarkMode = isDarkMode,
            onDarkModeChange = onDarkModeChange,
            onOpenDrawer = onOpenDrawer,
            onVehicleClick = { showQuickVehicleSwitcherSheet = true }
        )

        // The 16dp horizontal padding applies to the card, the title and the list alike, and
        // spacedBy puts 16dp between each of them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The container colour is fixed and does not follow isDarkMode. The test tag lets UI
            // tests find this card.
            Card(
                modifier = Modifier.fillMaxWidth().testTag("CrmExpectedIncomeCard"),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF0F172A))
            ) {
                // It receives plain values rather than State holders, so it recomposes only when
                // this function reads a new total or ride list and passes it down.
                ExpectedIncomeContent(
                    totalExpectedIncome = totalExpectedIncome,
                    unsettledCreditRides = unsettledCreditRides
                )
            }

            // The roster title is shown whether or not any customers exist.
            Text(
                text = stringResource(R.string.client_roster_title),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.ExtraBold
            )

            // With zero customers no LazyColumn is composed at all, and only the two hint texts
            // appear.
            if (customers.isEmpty()) {
                // Filling the remaining space lets Center and CenterHorizontally place the hints
                // in the middle of the area below the title.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The outline colour keeps the empty-state text muted against the background.
                    Text(
                        text = stringResource(R.string.no_clients_added),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.outline,
                    )
                    // Puts an 8dp gap between the headline and the hint beneath it.
                    Spacer(Modifier.height(8.dp))
                    // At 0.7 alpha the hint reads as secondary to the headline above it.
                    Text(
                        text = stringResource(R.string.tap_plus_add_client),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.7f),
                    )
                }
            } else {
                // weight(1f) gives the list only the height left after the card and title, so it
                // scrolls inside that space instead of growing past the screen. The 110dp bottom
                // padding leaves scrollable room after the last row so it can be lifted above the
                // bottom edge.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    contentPadding = PaddingValues(bottom = 110.dp)
                ) {
                    // Keying by `id` keeps each row's state with its customer when the list
                    // reorders or changes. Two customers sharing an id make LazyColumn throw.
                    // Each row is CrmDashboardItemContent: it reads the unsettled rides and sets
                    // the three customer states on its buttons.
                    items(customers.size, ItemKeyAt({ it.id }, customers) as (Int) -> Any, ItemContentTypeAt(NullContentType, customers)) { index ->
                        CrmDashboardItemContent(
                            customers,
                            isDarkMode,
                            onCustomerSelect,
                            unsettledCreditRidesState,
                            selectedCustomerForCreditRideState,
                            customerToEditState,
                            customerToDeleteState
                        )(this, index, currentComposer, 0)
                    }
                }
            }
        }
    }
}
