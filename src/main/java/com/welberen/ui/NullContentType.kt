/*
 * Content-type function that returns null for every item, giving all items the same content type.
 */
package com.welberen.ui

internal object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?) = null
}
