/*
 * Lays out the garage screen as a padded column: a header that sums up the driver, the active
 * vehicle and the fleet size, followed by one scrolling list of seven sections. The caller owns
 * all the state; this function reads the State values and passes the MutableState holders down, so
 * child sections can open sheets, dialogs and screens or change the tab and filter by writing to
 * them. Reading .value during composition means a change to the driver, vehicles or documents
 * recomposes the parts that read it.
 */
package com.welberen.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welberen.R
import com.welberen.data.local.entity.Driver
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleDocument

@Composable
fun GarageScreenBody(
    innerPadding: PaddingValues,
    isDarkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    onOpenDrawer: () -> Unit,
    driver: State<Driver?>,
    activeVehicle: State<Vehicle?>,
    vehicles: State<List<Vehicle>>,
    vehicleDocuments: State<List<VehicleDocument>>,
    viewModel: MainViewModel,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showQuickVehicleSwitcherSheet: MutableState<Boolean>,
    showEditDriverDialog: MutableState<Boolean>,
    showMaintenanceScreen: MutableState<Boolean>,
    vehicleToEdit: MutableState<Vehicle?>,
    showVehicleBottomSheet: MutableState<Boolean>,
    vehicleToDelete: MutableState<Vehicle?>,
    vehicleForQrView: MutableState<Vehicle?>,
    targetVehicleIdForDoc: MutableState<Long?>,
    documentToEdit: MutableState<VehicleDocument?>,
    showEditDocumentDialog: MutableState<Boolean>,
    selectedTabIndex: MutableIntState,
    selectedVehicleFilterId: MutableState<Long?>,
    isNotificationPermissionGranted: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The subtitle puts vehicles.value.size into the format string, so three vehicles give the
        // count 3. A null driver falls back to the literal name "Driver". Tapping the vehicle only
        // sets the switcher flag; whoever observes that flag shows the sheet.
        ScreenHeader(
            title = stringResource(R.string.garage_fleet_title),
            subtitle = stringResource(R.string.registered_fleet_count, vehicles.value.size),
            driverName = driver.value?.name ?: "Driver",
            activeVehicle = activeVehicle.value,
            isDarkMode = isDarkMode,
            onDarkModeChange = onDarkModeChange,
            onOpenDrawer = onOpenDrawer,
            onVehicleClick = { showQuickVehicleSwitcherSheet.value = true }
        )

        // Each section is a separate item. contentPadding adds 16dp above the first item and 110dp
        // below the last. spacedBy puts 16dp only between items, not at the ends.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 16.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                GarageDriverItem(isDarkMode, driver, showEditDriverDialog)
            }

            item {
                // The helper is built from the flag and the active vehicle, and then its Content
                // member is called with the helper as receiver.
                with(MaintenanceCardItem(showMaintenanceScreen, activeVehicle)) { Content() }
            }

            item {
                with(VehicleListHeader(vehicles, vehicleToEdit, showVehicleBottomSheet)) { Content() }
            }

            item {
                // The call returns a function, which is then invoked with this, the item's
                // LazyItemScope.
                GarageVehicleRowContent(
                    vehicles,
                    vehicleDocuments,
                    isDarkMode,
                    viewModel,
                    vehicleToEdit,
                    showVehicleBottomSheet,
                    vehicleToDelete,
                    vehicleForQrView,
                    targetVehicleIdForDoc,
                    documentToEdit,
                    showEditDocumentDialog
                )(this)
            }

            item {
                // The same selectedTabIndex holder drives the highlighted tab, is handed to
                // GarageTabsContent and is later passed to the document section.
                TabRow(selectedTabIndex.intValue) { GarageTabsContent(selectedTabIndex)() }
            }

            item {
                GarageFilterItem(vehicles, selectedVehicleFilterId, vehicleDocuments)
            }

            item {
                // invoke is called with the helper as receiver to draw the final section.
                with(GarageScreenItemContent(
                    notificationPermissionLauncher,
                    vehicleDocuments,
                    selectedVehicleFilterId,
                    selectedTabIndex,
                    vehicles,
                    isNotificationPermissionGranted,
                    documentToEdit,
                    showEditDocumentDialog
                )) { invoke() }
            }
        }
    }
}
