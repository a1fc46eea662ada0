package com.nordevik.tools.set

/**
 * Returns null for every item, so it never tells items apart by key.
 */
internal object ScanResultListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
