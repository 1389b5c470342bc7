/*
 * Draws a compact label whose fill, border and text all come from one colour at different alphas,
 * so callers choose only the text and a tone. ScanScreen uses it to show each detected threat's
 * verdict.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A small rounded tag: the text in the given colour over a faint fill of the same colour. */
@Composable
fun spanBadge(text: String, color: Color) {
    // The fill at 0.18 alpha and the border at 0.5 alpha stay fainter than the full-strength text;
    // with no size modifier, the Surface wraps the text and its padding.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = color.copy(alpha = 0.18f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.5f))
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}
