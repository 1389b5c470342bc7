/*
 * Binds one scanned item so that a no-argument handler forwards its package name to the uninstall
 * callback.
 */
package com.tellatix.security.ui.screens

import com.tellatix.security.engine.ScannedItem

class UninstallAppAction(
    private val onUninstallApp: (String) -> Unit,
    private val threat: ScannedItem
) : () -> Unit {
    override fun invoke() {
        onUninstallApp(threat.packageName)
    }
}
