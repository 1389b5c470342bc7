/*
 * Composable content for the submit button that shows either a small progress spinner or the
 * button label, depending on the shared submitting flag.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatix.security.ui.theme.backgroundDark

internal class SubmitButtonContent(
	private val isSubmittingPayment: MutableState<Boolean>
) {
	@Composable
	operator fun invoke(rowScope: RowScope) {
		// Reading the flag here makes the content recompose when a submission starts or ends, so
		// the spinner appears only while the flag is true.
		if (isSubmittingPayment.value) {
			CircularProgressIndicator(
				modifier = Modifier.size(18.dp),
				color = backgroundDark,
				strokeWidth = 2.dp
			)
		} else {
			Text(
				"SUBMIT REFERENCE FOR VERIFICATION",
				fontSize = 12.sp,
				fontWeight = FontWeight.Black
			)
		}
	}
}
