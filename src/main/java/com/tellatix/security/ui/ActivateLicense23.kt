/*
 * Activates a license key: picks a plan from the key, saves it through the device binding manager,
 * copies the manager's cached entitlement into UI state and shows a confirming toast.
 */
package com.tellatix.security.ui

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.tellatix.security.core.LocalEntitlement
import kotlin.text.contains

internal class ActivateLicense23(
  private val activity: MainActivity,
  private val entitlement: MutableState<LocalEntitlement>,
) : Function1<String, Unit> {
  override fun invoke(key: String) {
    // A case-insensitive substring test: "abc-Ent-9" gives ENTERPRISE, while "ABC-123" gives
    // PRO_YEARLY.
    val plan = if (key.contains("ENT", ignoreCase = true)) "ENTERPRISE" else "PRO_YEARLY"
    activity.app.deviceBindingManager.saveActivatedEntitlement(key, plan)
    entitlement.value = activity.app.deviceBindingManager.cachedEntitlement
    Toast.makeText(activity, "License $key Activated and Bound!", Toast.LENGTH_LONG).show()
  }
}
