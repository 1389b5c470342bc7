/*
 * Holds the two data loads that the main screen starts: a threat sync that writes straight into
 * Compose state holders, and the first load, which hands each result to a setter. Both read the
 * application's shared database. The sync picks its own scope, while runInitialScan runs in
 * whatever scope and dispatcher its caller uses.
 */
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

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
            
            // Any failure shows the up-to-date toast; success counts every CVE now stored, so 120
            // rows give "(120 Definitions)" however many of them were new.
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
    val database = activity.app.database
    // Apps are handed over before the wait below, so they can appear while the catalog may still
    // be seeding.
    setApps(ScanEngine(activity, database).getInstalledAppItems())
    // On first start the offline catalog is seeded in the background and its metadata row is written
    // last, so the CVEs are read once that row is there (or after 10 s, whatever the catalog holds).
    withTimeoutOrNull(10_000) { while (database.databaseMetadataDao().getMetadata() == null) delay(100) }
    // Reached after at most about 100 polls of 100 ms, or as soon as the metadata row appears; a
    // timeout is not treated as an error.
    setCves(database.cveDao().getAllCves())
    // The privacy audit runs last, so its report arrives after the CVEs.
    setReport(PrivacyCenter(activity).auditPrivacy())
}
