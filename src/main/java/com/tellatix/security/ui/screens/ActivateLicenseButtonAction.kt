/*
 * A no-argument callback that submits the license key held in shared state, then clears that
 * state.
 */
package com.tellatix.security.ui.screens

import androidx.compose.runtime.MutableState

class ActivateLicenseButtonAction(
    private val onActivateLicense: (String) -> Unit,
    private val licenseKeyState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Blank or whitespace-only input does nothing, so no empty key is submitted, and the field
        // keeps its content, for example "  AB12 " is submitted as "AB12".
        if (licenseKeyState.value.isNotBlank()) {
            onActivateLicense(licenseKeyState.value.trim())
            licenseKeyState.value = ""
        }
    }
}
