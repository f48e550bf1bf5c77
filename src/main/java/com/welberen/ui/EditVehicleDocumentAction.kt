/*
 * One-argument handler for an existing document: it records the owning vehicle's id and the
 * document passed in, then raises the dialog flag. It writes the same three states as
 * AddVehicleDocumentAction and differs only in storing a document instead of null.
 */
package com.welberen.ui

import androidx.compose.runtime.MutableState
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleDocument

internal class EditVehicleDocumentAction(
    private val vehicle: Vehicle,
    private val targetVehicleIdForDoc: MutableState<Long?>,
    private val documentToEdit: MutableState<VehicleDocument?>,
    private val showEditDocumentDialog: MutableState<Boolean>,
) : (VehicleDocument) -> Unit {
    override fun invoke(doc: VehicleDocument) {
        targetVehicleIdForDoc.value = vehicle.id
        documentToEdit.value = doc
        showEditDocumentDialog.value = true
    }
}
