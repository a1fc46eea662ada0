/*
 * Content-type function that returns null for every item, whatever the item is.
 */
package com.nordevik.tools.set

internal object ScanResultListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
