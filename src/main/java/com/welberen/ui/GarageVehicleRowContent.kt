/*
 * Draws the garage's vehicle section as a single lazy-list item. It shows either a placeholder
 * card when there are no vehicles, or a horizontal row of vehicle cards, each with the documents
 * that belong to it. The caller's MutableState holders are handed to helper functions that build
 * each card's callbacks, so card events can set the edit, delete, QR and document-dialog state
 * that the caller observes.
 */
package com.welberen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleDocument

/**
 * The State parameters are only read here, the MutableState ones are only passed on to callback
 * helpers, and isDarkMode is a plain value fixed when the object is built.
 */
internal class GarageVehicleRowContent(
    private val vehicles: State<List<Vehicle>>,
    private val vehicleDocuments: State<List<VehicleDocument>>,
    private val isDarkMode: Boolean,
    private val viewModel: MainViewModel,
    private val vehicleToEdit: MutableState<Vehicle?>,
    private val showVehicleBottomSheet: MutableState<Boolean>,
    private val vehicleToDelete: MutableState<Vehicle?>,
    private val vehicleForQrView: MutableState<Vehicle?>,
    private val targetVehicleIdForDoc: MutableState<Long?>,
    private val documentToEdit: MutableState<VehicleDocument?>,
    private val showEditDocumentDialog: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(receiver: LazyItemScope) {
        with(receiver) {
            if (vehicles.value.isEmpty()) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    emptyVehiclesMessage()
                }
                // This leaves only the with block, but nothing follows it, so invoke ends and no
                // LazyRow is composed for an empty list.
                return@with
            }

            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Keying by vehicle id keeps each card's composition state attached to its vehicle
                // when the list changes order. LazyRow rejects duplicate keys, so vehicle ids must
                // be unique.
                items(vehicles.value, key = { it.id }) { vehicle ->
                    // Documents without a vehicle (vehicleId 0) are shown on the active vehicle
                    val relevantDocs = vehicleDocuments.value.filter { doc ->
                        doc.vehicleId == vehicle.id || (vehicle.isActive && doc.vehicleId == 0L)
                    }
                    // Example: if vehicle 5 is active it receives documents with vehicleId 5 or 0,
                    // and if it is inactive only those with 5. If several vehicles are active, an
                    // unassigned document appears on each of them.
                    VehicleCardWithEmbeddedDocs(
                        vehicle = vehicle,
                        documents = relevantDocs,
                        isDarkMode = isDarkMode,
                        onStatusChange = viewModel.vehicleStatusAction(vehicle),
                        onEdit = editVehicleAction(vehicle, vehicleToEdit, showVehicleBottomSheet),
                        onDelete = deleteVehicleAction(vehicle, vehicleToDelete),
                        onShowQr = showQrAction(vehicle, vehicleForQrView),
                        onAddDocument = addDocumentAction(vehicle, targetVehicleIdForDoc, documentToEdit, showEditDocumentDialog),
                        onDocumentSelected = documentSelectedAction(vehicle, targetVehicleIdForDoc, documentToEdit, showEditDocumentDialog)
                    )
                }
            }
        }
    }
}
