package com.nordevik.tools.set

// Maps a list index to the content type of the item at that index.
class ScanResultListContentType(
    private val contentType: (ScanResult) -> Any?,
    private val items: List<ScanResult>
) : (Int) -> Any? {
    /**
     * A null from contentType passes through unchanged; bad indices throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
