package com.welberen.ui

import com.welberen.data.local.entity.Customer
import kotlin.jvm.internal.Lambda

/**
 * Turns a per-item content-type function into an index lookup; index must be a valid position
 * in items, else lookup throws.
 */
class ItemContentTypeAt(private val contentType: Function1<@ParameterName(name = "item") Customer, Any?>, private val items: List<Customer>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
