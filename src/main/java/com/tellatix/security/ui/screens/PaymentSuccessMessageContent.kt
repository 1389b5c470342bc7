/*
 * Composable that shows the current payment success message from shared state in bold emerald
 * text.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatix.security.ui.theme.primaryEmerald

internal class PaymentSuccessMessageContent(
	private val paymentSuccessMessage: MutableState<String>
) {
	@Composable
	operator fun invoke() {
		// Reading the state value inside the composable makes Compose redraw the text whenever the
		// message changes; an empty message still renders a padded Text.
		val s = paymentSuccessMessage.value
		Text(
			s,
			color = primaryEmerald,
			fontSize = 11.sp,
			fontWeight = FontWeight.Bold,
			modifier = Modifier.padding(10.dp)
		)
	}
}
