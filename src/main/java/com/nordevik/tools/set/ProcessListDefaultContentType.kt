/*
 * Content-type function that returns null for every item.
 */
package com.nordevik.tools.set

object ProcessListDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
