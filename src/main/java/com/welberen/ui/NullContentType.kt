package com.welberen.ui

/**
 * Gives every item a null content type, so no two items differ by type.
 */
internal object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
