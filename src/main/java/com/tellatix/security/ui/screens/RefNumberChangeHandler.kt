/*
 * Function object that writes each edited text value into the shared reference-number state.
 */
package com.tellatix.security.ui.screens

import androidx.compose.runtime.MutableState

internal class RefNumberChangeHandler(
	private val refNumber: MutableState<String>
) : (String) -> Unit {
	override fun invoke(it: String) {
		refNumber.value = it
	}
}
