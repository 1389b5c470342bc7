/*
 * MainActivity hosts the Compose UI and carries the actions its screens call. Each action receives
 * the state holders it must update and writes into them from coroutines in lifecycleScope, which
 * end when the activity is destroyed. Licensing and threat sync are handed to small callable
 * objects built per call.
 */
package com.tellatix.security.ui

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.tellatix.security.TellatixApplication
import com.tellatix.security.core.LocalEntitlement
import com.tellatix.security.data.entities.CveEntity
import com.tellatix.security.engine.ScanEngine
import com.tellatix.security.engine.ScanProgress
import com.tellatix.security.engine.ScanType
import com.tellatix.security.engine.ScannedItem
import com.tellatix.security.features.DeviceSecurityCenter
import com.tellatix.security.features.QuarantineManager
import com.tellatix.security.features.SecurityAiExplainer
import com.tellatix.security.ui.theme.TellatixTheme
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * The cast holds only while the process's Application is a TellatixApplication; otherwise
     * reading app throws ClassCastException.
     */
    val app: TellatixApplication get() = application as TellatixApplication
    var scanJob: Job? = null
    val deviceSecurityCenter by lazy { DeviceSecurityCenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TellatixTheme { MainScreenContent(this) } }
    }

    /**
     * Runs a quick scan into the given states: SCAN while it runs, SCAN_RESULTS once it is done.
     */
    fun startQuickScan(
        currentScreen: MutableState<NavScreen>,
        scanProgress: MutableState<ScanProgress>,
        detectedThreats: MutableState<List<ScannedItem>>,
        allScannedApps: MutableState<List<ScannedItem>>
    ) {
        // Cancelling first keeps two scans from writing into the same states; the cancelled
        // collect throws at its next suspension, so that run never reaches SCAN_RESULTS.
        scanJob?.cancel()
        currentScreen.value = NavScreen.SCAN
        scanJob = lifecycleScope.launch {
            // Each emission replaces the progress and both lists with that snapshot, so the screen
            // shows the latest state and never an accumulation.
            ScanEngine(this@MainActivity, app.database).performScan(ScanType.QUICK_SCAN).collect { progress ->
                scanProgress.value = progress
                detectedThreats.value = progress.detectedThreats
                allScannedApps.value = progress.scannedApps
            }
            // Reached only when the flow completes; a thrown error or a cancellation ends the
            // coroutine first.
            currentScreen.value = NavScreen.SCAN_RESULTS
        }
    }

    /** Moves the threat's file into the quarantine vault and says how that went. */
    fun startRemediation(item: ScannedItem) {
        lifecycleScope.launch {
            // When there is no primary threat name, the name of the verdict is recorded instead.
            val threatName = item.riskEvaluation.primaryThreatName ?: item.riskEvaluation.verdict.name
            val result = QuarantineManager(this@MainActivity, app.database)
                .quarantineFile(File(item.filePath ?: ""), item.sha256, threatName, "SCAN")
            // The Result decides the toast: success names the app, and failure quotes the
            // exception's message.
            val message = result.fold(
                { "${item.appName} quarantined" },
                { "Quarantine failed: ${it.message}" }
            )
            Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
        }
    }

    /** Shows the advisor's explanation of the item's verdict, with a way to uninstall it. */
    fun analyzeApp(item: ScannedItem) {
        val explanation = SecurityAiExplainer.explainVerdict(item.appName, item.packageName, item.riskEvaluation)
        val message = buildString {
            appendLine(explanation.summary)
            appendLine()
            explanation.technicalBreakdown.forEach { appendLine(it) }
            appendLine()
            appendLine("Risk: ${explanation.riskFactor}")
            append("Action: ${explanation.recommendedAction}")
        }
        // Uninstall starts the intent that QuarantineManager builds for the package; Close only
        // dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle(item.appName)
            .setMessage(message)
            .setPositiveButton("Uninstall") { _, _ ->
                startActivity(QuarantineManager(this, app.database).createUninstallIntentForApp(item.packageName))
            }
            .setNegativeButton("Close", null)
            .show()
    }

    /**
     * Passes the key to a BindLicense18 built with both states; updateSetting does the same with
     * ActivateLicense23 and no screen state.
     */
    fun activateLicense(key: String, entitlement: MutableState<LocalEntitlement>, currentScreen: MutableState<NavScreen>) =
        BindLicense18(this, entitlement, currentScreen)(key)

    fun updateSetting(key: String, entitlement: MutableState<LocalEntitlement>) =
        ActivateLicense23(this, entitlement)(key)

    /**
     * Builds a SyncThreatIntel and calls it at once, which runs
     * OnCreateHelpers.syncThreatIntelligence.
     */
    fun syncThreatIntel(isSyncing: MutableState<Boolean>, cves: MutableState<List<CveEntity>>) =
        SyncThreatIntel(this, isSyncing, cves)()
}
