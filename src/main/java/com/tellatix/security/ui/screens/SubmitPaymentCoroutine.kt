/*
 * Runs one submission inside a coroutine: it raises the submitting flag, gathers the form values
 * and the bound device id, awaits submitPaymentReference, then lowers the flag and reports the
 * outcome.
 */
package com.tellatix.security.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.tellatix.security.core.LocalEntitlement

/**
 * Submits the entered payment reference and reports the outcome to the user.
 */
internal class SubmitPaymentCoroutine(
	private val entitlement: LocalEntitlement,
	private val context: Context,
	private val isSubmittingPayment: MutableState<Boolean>,
	private val refNumber: MutableState<String>,
	private val selectedWallet: MutableState<String>,
	private val selectedPlan: MutableState<String>,
	private val contactEmail: MutableState<String>,
	private val senderName: MutableState<String>,
	private val paymentSuccessMessage: MutableState<String>
) {
	suspend fun run() {
		// Set before the call so the submit button shows its spinner for the whole suspension.
		isSubmittingPayment.value = true
		// Reference, email and sender name are trimmed; wallet and plan are sent exactly as
		// stored.
		val s = refNumber.value.trim()
		val s1 = selectedWallet.value
		val s2 = selectedPlan.value
		val boundDeviceId = entitlement.boundDeviceId
		val s3 = contactEmail.value.trim()
		val s4 = senderName.value.trim()
		val result = submitPaymentReference(
			s, s1, s2, boundDeviceId, s3, s4
		)
		// Cleared once the result returns and before either outcome is reported.
		isSubmittingPayment.value = false
		if (result.isSuccess) {
			paymentSuccessMessage.value =
				"✓ Reference submitted! Admin will verify and activate your device license."
			Toast.makeText(
				context,
				"Submitted! Awaiting Admin Verification.",
				Toast.LENGTH_LONG
			).show()
		} else {
			// The exception's message is appended to the toast; if there is no message, string
			// concatenation shows the text null.
			val result1 = result.exceptionOrNull()
			Toast.makeText(
				context,
				"Submission Error: " + result1?.message,
				Toast.LENGTH_LONG
			).show()
		}
	}
}
