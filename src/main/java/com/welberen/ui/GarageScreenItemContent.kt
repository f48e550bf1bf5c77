/*
 * Renders one lazy-list item of the garage screen from Compose state objects supplied by the
 * caller. It narrows the document list by the selected vehicle, then shows the reminders tab or
 * the digital wallet tab, depending on the selected tab index. Both tabs receive the same filtered
 * documents and vehicle list. Their edit and add callbacks report back only by writing
 * documentToEdit and showEditDocumentDialog, which stay shared with the code that built this
 * object.
 */
package com.welberen.ui

import android.Manifest
import android.os.Build
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleDocument

/**
 * Holds the State objects themselves rather than their values, so reads inside invoke are tracked
 * by Compose and writes land in the caller's state.
 */
internal class GarageScreenItemContent(
    private val notificationPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val vehicleDocuments: State<List<VehicleDocument>>,
    private val selectedVehicleFilterId: MutableState<Long?>,
    private val selectedTabIndex: MutableIntState,
    private val vehicles: State<List<Vehicle>>,
    private val isNotificationPermissionGranted: MutableState<Boolean>,
    private val documentToEdit: MutableState<VehicleDocument?>,
    private val showEditDocumentDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val vehicleDocuments by this@GarageScreenItemContent.vehicleDocuments
        val selectedVehicleFilterId by this@GarageScreenItemContent.selectedVehicleFilterId
        val selectedTabIndex by this@GarageScreenItemContent.selectedTabIndex
        val vehicles by this@GarageScreenItemContent.vehicles
        val isNotificationPermissionGranted by this@GarageScreenItemContent.isNotificationPermissionGranted
        // These var delegates write through to the shared MutableState, so setting them from a
        // callback updates the caller's state.
        var documentToEdit by this@GarageScreenItemContent.documentToEdit
        var showEditDocumentDialog by this@GarageScreenItemContent.showEditDocumentDialog
        // Documents with vehicleId 0 are shown whatever vehicle is selected.
        val filteredDocuments = remember(vehicleDocuments, selectedVehicleFilterId) {
                    // A null filter keeps the whole list; with a filter of 5, documents for
                    // vehicles 5 and 0 stay and one for vehicle 3 is dropped. remember recomputes
                    // this only when the list or the filter changes.
                    if (selectedVehicleFilterId == null) vehicleDocuments else vehicleDocuments.filter { it.vehicleId == selectedVehicleFilterId || it.vehicleId == 0L }
                }
                // Any index other than 0 or 1 renders nothing.
                when (selectedTabIndex) {
                            0 -> {
                                VehicleRemindersTabContent(
                                        documents = filteredDocuments,
                                        vehicles = vehicles,
                                        isNotificationPermissionGranted = isNotificationPermissionGranted,
                                        onRequestPermission = {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                                // Only API 33 and above launch the request; on older
                                                // versions the callback does nothing.
                                                notificationPermissionLauncher.launch(
                                                    Manifest.permission.POST_NOTIFICATIONS
                                                )
                                            }
                                        },
                                        onEditDocument = { doc ->
                                            documentToEdit = doc
                                            showEditDocumentDialog = true
                                        },
                                        onAddDocument = {
                                            documentToEdit = null
                                            showEditDocumentDialog = true
                                        }
                                )
                            }
                            1 -> {
                                // This tab has no add or permission callbacks, so it can only
                                // trigger editing.
                                DigitalWalletTabContent(
                                        documents = filteredDocuments,
                                        vehicles = vehicles,
                                        onEditDocument = { doc ->
                                            documentToEdit = doc
                                            showEditDocumentDialog = true
                                        }
                                )
                            }
                        }
    }
}
