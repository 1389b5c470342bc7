package com.tellatix.security.ui

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.tellatix.security.core.LocalEntitlement
import com.tellatix.security.data.DatabaseUpdateManager
import com.tellatix.security.data.entities.CveEntity
import com.tellatix.security.engine.ScanProgress
import com.tellatix.security.engine.ScannedItem
import com.tellatix.security.features.PrivacyReport
import com.tellatix.security.features.PrivacySensorAudit
import com.tellatix.security.ui.theme.backgroundDark
import kotlinx.coroutines.launch

@Composable
fun MainScreenContent(activity: MainActivity) {
    // Held with remember, so it returns to HOME whenever the activity is recreated.
    var currentScreen by remember { mutableStateOf(NavScreen.HOME) }
    
    // Starts from the entitlement cached by the device binding manager
    var entitlement by remember { mutableStateOf<LocalEntitlement>(activity.app.deviceBindingManager.getCachedEntitlement()) }
    
    // Idle placeholder until MainNavHost reports scan progress through onScanProgressChange.
    var scanProgress by remember { mutableStateOf(ScanProgress("", 0, 1, 0, 0)) }
    var detectedThreats by remember { mutableStateOf<List<ScannedItem>>(emptyList()) }
    var allScannedApps by remember { mutableStateOf<List<ScannedItem>>(emptyList()) }
    var cvesList by remember { mutableStateOf<List<CveEntity>>(emptyList()) }
    var isSyncingThreats by remember { mutableStateOf(false) }

    // Placeholder shown until runInitialScan delivers the real report; every sensor starts at zero
    // with "SAFE" status.
    var privacyReport by remember {
        mutableStateOf(
            PrivacyReport(
                camera = PrivacySensorAudit("Camera", 0, emptyList(), "SAFE"),
                microphone = PrivacySensorAudit("Microphone", 0, emptyList(), "SAFE"),
                location = PrivacySensorAudit("Location", 0, emptyList(), "SAFE"),
                sms = PrivacySensorAudit("SMS & OTP", 0, emptyList(), "SAFE"),
                accessibility = PrivacySensorAudit("Accessibility", 0, emptyList(), "SAFE"),
                overlay = PrivacySensorAudit("Screen Overlay", 0, emptyList(), "SAFE"),
                95
            )
        )
    }

    /**
     * Runs a threat database update through DatabaseUpdateManager, then reloads the
     * CVE list from the local database and reports the outcome in a toast.
     */
    fun syncThreatIntelligence() {
        // Launched in the activity's lifecycleScope rather than a composition scope, so the sync
        // keeps running if this composable leaves composition while the activity lives.
        activity.lifecycleScope.launch {
            isSyncingThreats = true
            val updateManager = DatabaseUpdateManager(activity, activity.app.database)
            val result = updateManager.checkForUpdates()
            
            // Refresh local state array
            val updatedCves = activity.app.database.cveDao().getAllCves()
            // The CVE list is reloaded whatever the result, so the screen always reflects what the
            // local database now holds.
            cvesList = updatedCves
            // The flag is cleared only after the reload, so the syncing state covers both the
            // update and the reload.
            isSyncingThreats = false
            
            if (result.isSuccess) {
                Toast.makeText(activity, "Threat Database Synced! (${updatedCves.size} Definitions)", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "Threat Database Up-to-date", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Initial load of scanned apps, CVEs and the privacy report on first composition
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when this enters composition and not on recomposition;
        // the setters let runInitialScan fill state it does not own.
        runInitialScan(activity, { allScannedApps = it }, { cvesList = it }, { privacyReport = it })
    }

    // List order sets the order of items in the bottom bar.
    val navItems = listOf(
        BottomNavItem(NavScreen.HOME, "Home", Icons.Default.Shield),
        BottomNavItem(NavScreen.APPS, "Apps", Icons.Default.Apps),
        BottomNavItem(NavScreen.CVE_CENTER, "Threats", Icons.Default.BugReport),
        BottomNavItem(NavScreen.PRIVACY, "Privacy", Icons.Default.Visibility),
        BottomNavItem(NavScreen.SETTINGS, "Settings", Icons.Default.Settings)
    )

    Scaffold(
        bottomBar = {
            MainBottomBar(
                currentScreen = currentScreen,
                navItems = navItems,
                onNavigate = { currentScreen = it }
            )
        }
    ) { innerPadding ->
        Surface(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            color = backgroundDark
        ) {
            // All screen state is owned here and passed down as value and setter pairs, so
            // switching currentScreen never resets scan results, CVEs or the privacy report.
            MainNavHost(
                activity = activity,
                currentScreen = currentScreen,
                onNavigate = { currentScreen = it },
                entitlement = entitlement,
                onEntitlementChange = { entitlement = it },
                scanProgress = scanProgress,
                onScanProgressChange = { scanProgress = it },
                detectedThreats = detectedThreats,
                onDetectedThreatsChange = { detectedThreats = it },
                allScannedApps = allScannedApps,
                onAllScannedAppsChange = { allScannedApps = it },
                privacyReport = privacyReport,
                onPrivacyReportChange = { privacyReport = it },
                cvesList = cvesList,
                isSyncingThreats = isSyncingThreats,
                onSyncThreats = { syncThreatIntelligence() }
            )
        }
    }
}
