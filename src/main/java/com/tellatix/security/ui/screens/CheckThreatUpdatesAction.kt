/*
 * Marks an update check as running, then starts the supplied check.
 */
package com.tellatix.security.ui.screens

import androidx.compose.runtime.MutableState

class CheckThreatUpdatesAction(
    private val onCheckThreatUpdates: () -> Unit,
    private val isCheckingUpdatesState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The flag is set before the callback, and nothing in this class resets it.
        isCheckingUpdatesState.value = true
        onCheckThreatUpdates()
    }
}
