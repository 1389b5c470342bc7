/*
 * Binds one scanned item to the quarantine callback, so it can serve as a no-argument click
 * handler.
 */
package com.tellatix.security.ui.screens

import com.tellatix.security.engine.ScannedItem

class QuarantineThreatAction(
    private val onQuarantineFile: (ScannedItem) -> Unit,
    private val threat: ScannedItem
) : () -> Unit {
    override fun invoke() {
        onQuarantineFile(threat)
    }
}
