/*
 * Keyboard-action counterpart with identical logic: a non-blank key is trimmed and submitted, then
 * the field is cleared.
 */
package com.tellatix.security.ui.screens

import androidx.compose.runtime.MutableState

class ActivateLicenseImeAction(
    private val onActivateLicense: (String) -> Unit,
    private val licenseKeyState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (licenseKeyState.value.isNotBlank()) {
            onActivateLicense(licenseKeyState.value.trim())
            // Clearing comes after the callback, so the callback has already received the trimmed
            // value.
            licenseKeyState.value = ""
        }
    }
}
