package com.welberen.util

import com.welberen.ui.TransactionItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CsvExportUtil {

    /**
     * Generates a formatted CSV content string representing the passed list of transactions.
     */
    fun generateCsvContent(transactions: List<TransactionItem>): String {
        val sb = StringBuilder()
        // CSV Header row
        sb.append("ID,Type,Amount (LKR),Category/Source,Vehicle ID,Date,Formatted Date\n")
        
        // Locale.US keeps the digits fixed whatever the device locale is, while the time zone is
        // still the device default.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        for (item in transactions) {
            val typeStr = if (item.isIncome) "INCOME" else "EXPENSE"
            val formattedDate = sdf.format(Date(item.date))
            
            // Replace commas in title/category with spaces so they don't split the column
            val safeTitle = item.title.replace(",", " ")
            
            // Only the title has commas replaced. The raw epoch millis sit next to the quoted
            // readable date.
            sb.append("${item.id},${typeStr},${item.amount},${safeTitle},${item.vehicleId},${item.date},\"${formattedDate}\"\n")
        }

        return sb.toString()
    }
}
