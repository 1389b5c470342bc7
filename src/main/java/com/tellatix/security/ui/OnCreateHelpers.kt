package com.tellatix.security.ui

import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.tellatix.security.data.DatabaseUpdateManager
import com.tellatix.security.data.entities.CveEntity
import com.tellatix.security.engine.ScanEngine
import com.tellatix.security.engine.ScannedItem
import com.tellatix.security.features.PrivacyCenter
import com.tellatix.security.features.PrivacyReport
import kotlinx.coroutines.launch

internal object OnCreateHelpers {
    /**
     * Runs a threat database update through DatabaseUpdateManager, then reloads the
     * CVE list from the local database and reports the outcome in a toast.
     */
    fun syncThreatIntelligence(
        activity: MainActivity,
        isSyncingThreats: MutableState<Boolean>,
        cvesList: MutableState<List<CveEntity>>
    ) {
        // Launched in the activity's lifecycleScope rather than a composition scope, so the sync
        // keeps running if this composable leaves composition while the activity lives.
        activity.lifecycleScope.launch {
            isSyncingThreats.value = true
            val updateManager = DatabaseUpdateManager(activity, activity.app.database)
            val result = updateManager.checkForUpdates()
            
            // Refresh local state array
            val updatedCves = activity.app.database.cveDao().getAllCves()
            // The CVE list is reloaded whatever the result, so the screen always reflects what the
            // local database now holds.
            cvesList.value = updatedCves
            // The flag is cleared only after the reload, so the syncing state covers both the
            // update and the reload.
            isSyncingThreats.value = false
            
            if (result.isSuccess) {
                Toast.makeText(activity, "Threat Database Synced! (${updatedCves.size} Definitions)", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "Threat Database Up-to-date", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/**
 * Loads the installed apps, the local CVE catalog and the privacy audit, handing each to its setter.
 */
suspend fun runInitialScan(
    activity: MainActivity,
    setApps: (List<ScannedItem>) -> Unit,
    setCves: (List<CveEntity>) -> Unit,
    setReport: (PrivacyReport) -> Unit
) {
    setApps(ScanEngine(activity, activity.app.database).getInstalledAppItems())
    setCves(activity.app.database.cveDao().getAllCves())
    setReport(PrivacyCenter(activity).auditPrivacy())
}
