package com.welberen.ui

import com.welberen.data.local.entity.Customer
import kotlin.jvm.internal.Lambda

/**
 * Turns a per-item function into an index lookup; index must lie within items, or the list
 * lookup throws.
 */
class ItemKeyAt(private val key: Function1<@ParameterName(name = "item") Customer, Any?>, private val items: List<Customer>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
