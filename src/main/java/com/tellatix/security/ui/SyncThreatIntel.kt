/*
 * Binds the activity and both state holders into a no-argument function, so the sync can be passed
 * around as a plain callback.
 */
package com.tellatix.security.ui

import androidx.compose.runtime.MutableState
import com.tellatix.security.data.entities.CveEntity

internal class SyncThreatIntel(
  private val activity: MainActivity,
  private val isSyncingThreats: MutableState<Boolean>,
  private val cvesList: MutableState<List<CveEntity>>,
) : Function0<Unit> {
  override fun invoke() {
    OnCreateHelpers.syncThreatIntelligence(activity, isSyncingThreats, cvesList)
  }
}
