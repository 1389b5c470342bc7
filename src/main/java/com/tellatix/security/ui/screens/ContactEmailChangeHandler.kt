/*
 * Function object that copies each new text value into the shared contact-email state.
 */
package com.tellatix.security.ui.screens

import androidx.compose.runtime.MutableState

internal class ContactEmailChangeHandler(
	private val contactEmail: MutableState<String>
) : (String) -> Unit {
	override fun invoke(it: String) {
		contactEmail.value = it
	}
}
