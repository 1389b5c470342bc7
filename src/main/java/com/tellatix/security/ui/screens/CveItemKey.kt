/*
 * Maps a list index to its item's key through the given key function.
 */
package com.tellatix.security.ui.screens

class CveItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key.invoke(items[index])
}
