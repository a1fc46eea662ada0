package com.nordevik.tools.set

/** 将业务 key 转为 LazyColumn 的 (Int)->Any? */
class ItemsKeyAdapter(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Passes the element at index i, not the index, to key.
     */
    override fun invoke(i: Int) = key(items[i])
}
