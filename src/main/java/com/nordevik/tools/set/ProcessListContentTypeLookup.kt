/*
 * Maps an index to contentType(items[index]); out-of-range indices throw.
 */
package com.nordevik.tools.set

class ProcessListContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
