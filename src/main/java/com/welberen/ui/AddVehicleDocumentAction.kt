/*
 * Click handler that starts adding a document to one vehicle: it writes the vehicle id, a cleared
 * document and the dialog flag into shared Compose state.
 */
package com.welberen.ui

import androidx.compose.runtime.MutableState
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleDocument

internal class AddVehicleDocumentAction(
    private val vehicle: Vehicle,
    private val targetVehicleIdForDoc: MutableState<Long?>,
    private val documentToEdit: MutableState<VehicleDocument?>,
    private val showEditDocumentDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        targetVehicleIdForDoc.value = vehicle.id
        // Clearing it drops any document left from an earlier edit, so the dialog opens with no
        // document selected.
        documentToEdit.value = null
        showEditDocumentDialog.value = true
    }
}
