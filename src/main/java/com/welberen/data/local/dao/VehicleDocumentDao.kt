package com.welberen.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.welberen.data.local.entity.VehicleDocument
import kotlinx.coroutines.flow.Flow

@Dao
interface VehicleDocumentDao {
    /**
     * Returns the new id, which the document's expiry reminder is keyed by.
     */
    @Insert
    suspend fun insertDocument(document: VehicleDocument): Long

    @Update
    suspend fun updateDocument(document: VehicleDocument)

    @Delete
    suspend fun deleteDocument(document: VehicleDocument)

    @Query("SELECT * FROM vehicle_documents")
    fun getAllDocuments(): Flow<List<VehicleDocument>>
}
