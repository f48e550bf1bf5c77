/*
 * Marks whether a transaction brings money in or pays it out.
 */
package com.welberen.data.local.entity

enum class TransactionType {
    INCOME,
    EXPENSE
}
