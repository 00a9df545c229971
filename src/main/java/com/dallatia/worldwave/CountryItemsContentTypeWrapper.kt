/*
 * Turns a per-item content type function into a per-index one; the result may be null.
 */
package com.dallatia.worldwave

class CountryItemsContentTypeWrapper(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
