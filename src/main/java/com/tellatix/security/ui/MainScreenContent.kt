/*
 * Builds the app's root screen: it keeps all screen state in remembered holders, starts one
 * initial load when first composed, and shows a bottom bar that switches between five
 * destinations. runInitialScan gets three setter lambdas and writes apps, CVEs and the privacy
 * report back through them, which updates the holders and recomposes the UI. The bottom bar's
 * onNavigate writes currentScreen, and NavContent reads it to choose what to show. NavContent is
 * handed the MutableState holders themselves rather than their current values.
 */
package com.tellatix.security.ui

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.tellatix.security.core.LocalEntitlement
import com.tellatix.security.data.entities.CveEntity
import com.tellatix.security.engine.ScanProgress
import com.tellatix.security.engine.ScannedItem
import com.tellatix.security.features.PrivacyReport
import com.tellatix.security.features.PrivacySensorAudit
import com.tellatix.security.ui.theme.backgroundDark

/**
 * Needs a MainActivity whose app exposes deviceBindingManager. Each holder is created with
 * remember, so it lasts across recompositions but is lost once this composable leaves the
 * composition.
 */
@Composable
fun MainScreenContent(activity: MainActivity) {
    // Starts on HOME and is passed both to the bottom bar and to NavContent.
    val currentScreen = remember { mutableStateOf(NavScreen.HOME) }
    
    // Starts from the entitlement cached by the device binding manager
    val entitlement = remember { mutableStateOf<LocalEntitlement>(activity.app.deviceBindingManager.cachedEntitlement) }
    
    // Idle placeholder until startQuickScan writes scan progress into this holder.
    val scanProgress = remember { mutableStateOf(ScanProgress("", 0, 1, 0, 0)) }
    // Nothing in this function writes detectedThreats or isSyncingThreats; they start empty and
    // false and are only passed on to NavContent.
    val detectedThreats = remember { mutableStateOf<List<ScannedItem>>(emptyList()) }
    // Filled through the first setter given to runInitialScan.
    val allScannedApps = remember { mutableStateOf<List<ScannedItem>>(emptyList()) }
    val cvesList = remember { mutableStateOf<List<CveEntity>>(emptyList()) }
    val isSyncingThreats = remember { mutableStateOf(false) }

    // Seeded with six sensor audits at zero count, no apps and status SAFE, plus 95, so there is a
    // report to draw before runInitialScan replaces the whole object.
    val privacyReport = remember {
        mutableStateOf(
            PrivacyReport(
                cameraAccess = PrivacySensorAudit("Camera", 0, emptyList(), "SAFE"),
                micAccess = PrivacySensorAudit("Microphone", 0, emptyList(), "SAFE"),
                locationAccess = PrivacySensorAudit("Location", 0, emptyList(), "SAFE"),
                smsAccess = PrivacySensorAudit("SMS & OTP", 0, emptyList(), "SAFE"),
                accessibilityAccess = PrivacySensorAudit("Accessibility", 0, emptyList(), "SAFE"),
                overlayAccess = PrivacySensorAudit("Screen Overlay", 0, emptyList(), "SAFE"),
                95
            )
        )
    }

    // Initial load of scanned apps, CVEs and the privacy report on first composition
    LaunchedEffect(Unit) {
        // With Unit as the key, the load runs once each time this composable enters the
        // composition, not on every recomposition.
        runInitialScan(activity, { allScannedApps.value = it }, { cvesList.value = it }, { privacyReport.value = it })
    }

    // Not remembered, so this list is rebuilt on every recomposition; each entry ties one
    // NavScreen value to its label and icon.
    val navItems = listOf(
        BottomNavItem(NavScreen.HOME, "Home", Icons.Default.Shield),
        BottomNavItem(NavScreen.APPS, "Apps", Icons.Default.Apps),
        BottomNavItem(NavScreen.CVE_CENTER, "Threats", Icons.Default.BugReport),
        BottomNavItem(NavScreen.PRIVACY, "Privacy", Icons.Default.Visibility),
        BottomNavItem(NavScreen.SETTINGS, "Settings", Icons.Default.Settings)
    )

    // Scaffold reports the bottom bar's space as innerPadding, and the Surface applies it so
    // content is not drawn under the bar.
    Scaffold(
        bottomBar = {
            MainBottomBar(
                currentScreen = currentScreen.value,
                navItems = navItems,
                onNavigate = { currentScreen.value = it }
            )
        }
    ) { innerPadding ->
        Surface(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            color = backgroundDark
        ) {
            // All screen state is owned here and handed down as state holders, so switching
            // currentScreen never resets scan results, CVEs or the privacy report.
            NavContent(
                activity, currentScreen, entitlement, scanProgress, detectedThreats,
                allScannedApps, privacyReport, cvesList, isSyncingThreats
            )()
        }
    }
}
