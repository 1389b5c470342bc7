/*
 * Two fixed labels for the buttons on a threat row, drawn in the same bold 11 sp text so that the
 * paired quarantine and uninstall buttons match.
 */
package com.tellatix.security.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Content of a threat row's quarantine button. */
@Composable
internal fun quarantineLabel() {
    Text("QUARANTINE", fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

/** Content of a threat row's uninstall button. */
@Composable
internal fun uninstallLabel() {
    Text("UNINSTALL", fontSize = 11.sp, fontWeight = FontWeight.Bold)
}
