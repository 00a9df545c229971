/*
 * Turns a per-item key function into a per-index one; index must lie within items.
 */
package com.dallatia.worldwave

class NestedItemsKeyWrapper(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
