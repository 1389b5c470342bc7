/*
 * Turns an item-based content-type function into an index-based one over items.
 */
package com.tellatix.security.ui.screens

class CveItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any?{
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
