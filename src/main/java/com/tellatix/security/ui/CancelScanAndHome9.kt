/*
 * Cancels any running scan job, then shows the home screen.
 */
package com.tellatix.security.ui

import androidx.compose.runtime.MutableState

private class CancelScanAndHome9(
  private val activity: MainActivity,
  private val currentScreen: MutableState<NavScreen>,
) : Function0<Unit> {
  override fun invoke() {
    // With no scan job, nothing is cancelled and only the screen changes.
    activity.scanJob?.cancel()
    currentScreen.value = NavScreen.HOME
  }
}
