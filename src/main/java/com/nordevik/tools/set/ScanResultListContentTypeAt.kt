/*
 * Adapts an item-based contentType function into an index lookup; the index must be within items.
 */
package com.nordevik.tools.set

internal class ScanResultListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
