package com.nordevik.tools.set

// Maps a list index to the key of the item at that index.
class ScanResultListKey(
    private val key: (ScanResult) -> Any,
    private val items: List<ScanResult>
) : (Int) -> Any {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
