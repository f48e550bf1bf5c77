package com.welberen.ui

/** Default content type for lazy list items: every item maps to null. */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every item yields the same null value.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
