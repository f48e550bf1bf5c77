/*
 * Turns a per-item content-type function into an index-based one by applying it to the item at
 * that index.
 */
package com.welberen.ui

internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
