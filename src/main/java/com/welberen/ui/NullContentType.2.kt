package com.welberen.ui

internal object NullContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every item reports the same null content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
