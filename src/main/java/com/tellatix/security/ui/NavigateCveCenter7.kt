/*
 * A callback that switches the shared screen state to the CVE center.
 */
package com.tellatix.security.ui

import androidx.compose.runtime.MutableState

private class NavigateCveCenter7(
  private val currentScreen: MutableState<NavScreen>,
) : Function0<Unit> {
  override fun invoke() {
    currentScreen.value = NavScreen.CVE_CENTER
  }
}
