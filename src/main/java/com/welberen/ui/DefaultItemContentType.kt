/*
 * Returns null as the content type for every customer, whatever its fields.
 */
package com.welberen.ui

import com.welberen.data.local.entity.Customer
import kotlin.jvm.internal.Lambda

object DefaultItemContentType : Lambda<Any?>(1), Function1<@ParameterName(name = "item") Customer, Any?> {
    override fun invoke(item: Customer): Any? {
        return null
    }
}
