package com.welberen.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.welberen.data.local.entity.Transaction
import kotlinx.coroutines.flow.Flow

/** Ledger entries that move money out of a smart bucket (wallet disbursements and bank deposits). */
@Dao
interface TransactionDao {
    @Insert
    suspend fun insertTransaction(transaction: Transaction): Long

    @Query("DELETE FROM transactions WHERE id = :id")
    suspend fun deleteTransactionById(id: Long)

    @Query("SELECT * FROM transactions")
    fun getAllTransactions(): Flow<List<Transaction>>
}
