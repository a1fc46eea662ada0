package com.nordevik.tools.set

/** 将业务 contentType 转为 LazyColumn 的 (Int)->Any? */
class ItemsContentTypeAdapter(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Passes the element at index i, not the index, to contentType.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
