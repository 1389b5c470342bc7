/*
 * Turns a per-item key function into an index-based one by reading the item at that index; the
 * index must be in range.
 */
package com.tellatix.security.ui.screens

import com.tellatix.security.engine.ScannedItem

class ScanResultsItemKey(
    private val key: ((ScannedItem) -> Any),
    private val items: List<ScannedItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
