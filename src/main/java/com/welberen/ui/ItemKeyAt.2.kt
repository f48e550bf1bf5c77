package com.welberen.ui

/**
 * Turns a per-item function into an index lookup; idx must be within items.
 */
internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
