/*
 * A callback that sets the shared screen state back to the home screen.
 */
package com.tellatix.security.ui

import androidx.compose.runtime.MutableState

private class NavigateHome15(
  private val currentScreen: MutableState<NavScreen>,
) : Function0<Unit> {
  override fun invoke() {
    currentScreen.value = NavScreen.HOME
  }
}
