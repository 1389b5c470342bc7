/*
 * Binds a license key the same way as activation, shows a toast, then returns the user to the home
 * screen.
 */
package com.tellatix.security.ui

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.tellatix.security.core.LocalEntitlement
import kotlin.text.contains

internal class BindLicense18(
  private val activity: MainActivity,
  private val entitlement: MutableState<LocalEntitlement>,
  private val currentScreen: MutableState<NavScreen>,
) : Function1<String, Unit> {
  override fun invoke(key: String) {
    // Any key containing "ent" in any case, such as "x-ENT", maps to ENTERPRISE, and every other
    // key maps to PRO_YEARLY.
    val plan = if (key.contains("ENT", ignoreCase = true)) "ENTERPRISE" else "PRO_YEARLY"
    activity.app.deviceBindingManager.saveActivatedEntitlement(key, plan)
    // The cached entitlement is read after the save, so the UI state receives whatever the manager
    // holds once the save returns.
    entitlement.value = activity.app.deviceBindingManager.cachedEntitlement
    Toast.makeText(activity, "License Bound to Device Keystore!", Toast.LENGTH_LONG).show()
    currentScreen.value = NavScreen.HOME
  }
}
