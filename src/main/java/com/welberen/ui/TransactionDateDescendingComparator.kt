/*
 * Orders transaction items newest first by comparing dates in reverse; both arguments must be
 * TransactionItem.
 */
package com.welberen.ui

internal class TransactionDateDescendingComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val itemA = a as TransactionItem
        val itemB = b as TransactionItem
        return compareValues(itemB.date, itemA.date)
    }
}
