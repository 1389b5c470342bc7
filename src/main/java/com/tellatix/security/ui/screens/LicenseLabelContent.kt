/*
 * Composable label for a license option that draws its text emerald when selected and secondary
 * otherwise, always in small, bold, centered type with vertical padding.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatix.security.ui.theme.primaryEmerald
import com.tellatix.security.ui.theme.textSecondary

internal class LicenseLabelContent(
	private val isSel: Boolean,
	private val label: String
) {
	@Composable
	operator fun invoke() {
		// The selection flag is a constructor value, so the highlight changes only when a new
		// instance is built with a different flag.
		val color = if (isSel) primaryEmerald else textSecondary
		Text(
			label,
			color = color,
			fontSize = 10.sp,
			fontWeight = FontWeight.Bold,
			textAlign = TextAlign.Center,
			modifier = Modifier.padding(vertical = 8.dp)
		)
	}

}
