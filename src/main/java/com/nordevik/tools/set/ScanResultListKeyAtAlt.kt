package com.nordevik.tools.set

/**
 * Maps a position to its item's key; index must lie within items.
 */
internal class ScanResultListKeyAtAlt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
