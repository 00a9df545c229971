/*
 * Key function that returns null for every item, whatever its value.
 */
package com.dallatia.worldwave

object NestedItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
