/*
 * Turns a key function over items into one over list indices.
 */
package com.nordevik.tools

internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
