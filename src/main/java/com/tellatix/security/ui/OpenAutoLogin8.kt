/*
 * Opens the auto-login page for the bound device by starting a VIEW intent whose URL carries the
 * entitlement's device id.
 */
package com.tellatix.security.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.tellatix.security.core.LocalEntitlement

private class OpenAutoLogin8(
  private val activity: MainActivity,
  private val entitlement: MutableState<LocalEntitlement>,
) : Function0<Unit> {
  override fun invoke() {
    // The id is read when the callback is invoked, so the URL uses the current entitlement.
    val uuid = entitlement.value.boundDeviceId
    val url =
      "https:/" + "/" + "tellatix.example/api/v1/auth/auto-login?uuid=$uuid"
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    activity.startActivity(intent)
  }
}
