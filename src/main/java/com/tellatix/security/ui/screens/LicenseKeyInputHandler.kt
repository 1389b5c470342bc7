/*
 * Text-change callback that writes each new input straight into the shared license key state, with
 * no filtering or trimming.
 */
package com.tellatix.security.ui.screens

import androidx.compose.runtime.MutableState

class LicenseKeyInputHandler(private val licenseKeyState: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        licenseKeyState.value = v
    }
}
