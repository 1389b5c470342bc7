/*
 * Adapts a per-item content-type function to the index-based form lazy lists take, by reading the
 * item at that index.
 */
package com.tellatix.security.ui.screens

import com.tellatix.security.engine.ScannedItem

class ScanResultsItemContentType(
    private val contentType: ((ScannedItem) -> Any?),
    private val items: List<ScannedItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
