/*
 * Picks the screen composable to show from the current navigation state and wires each screen's
 * callbacks either to MainActivity actions or to direct writes of currentScreen. All state lives
 * in MutableState holders passed in by the caller, and reading their values during composition
 * makes this content recompose when they change. Navigation is just an assignment to
 * currentScreen, and most back handlers return to HOME. Activity methods receive the holders
 * themselves rather than their values, which lets them write results and the next screen back into
 * shared state.
 */
package com.tellatix.security.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tellatix.security.core.LocalEntitlement
import com.tellatix.security.data.entities.CveEntity
import com.tellatix.security.engine.ScanProgress
import com.tellatix.security.engine.ScannedItem
import com.tellatix.security.features.PrivacyReport
import com.tellatix.security.ui.screens.AppsScreen
import com.tellatix.security.ui.screens.CveCenterScreen
import com.tellatix.security.ui.screens.DeviceSecurityScreen
import com.tellatix.security.ui.screens.HomeScreen
import com.tellatix.security.ui.screens.LicenseScreen
import com.tellatix.security.ui.screens.NetworkGuardScreen
import com.tellatix.security.ui.screens.PrivacyCenterScreen
import com.tellatix.security.ui.screens.ScanResultsScreen
import com.tellatix.security.ui.screens.ScanScreen
import com.tellatix.security.ui.screens.SecurityAiScreen
import com.tellatix.security.ui.screens.SettingsScreen

/**
 * Root navigation content dispatcher.
 */
internal class NavContent(
    private val activity: MainActivity,
    private val currentScreen: MutableState<NavScreen>,
    private val entitlement: MutableState<LocalEntitlement>,
    private val scanProgress: MutableState<ScanProgress>,
    private val detectedThreats: MutableState<List<ScannedItem>>,
    private val allScannedApps: MutableState<List<ScannedItem>>,
    private val privacyReport: MutableState<PrivacyReport>,
    private val cvesList: MutableState<List<CveEntity>>,
    private val isSyncingThreats: MutableState<Boolean>
) {
    /**
     * Declared as an invoke operator so an instance holding the state references can be called
     * like a function, as navContent(), inside a composition.
     */
    @Composable
    operator fun invoke() {
        // Assigning currentScreen.value from any callback below recomposes this function and swaps
        // the shown screen; a NavScreen value with no branch here renders nothing because of the
        // empty else branch.
        when (currentScreen.value) {
            // Quick scan gets the same holders that ScanScreen, ScanResultsScreen and AppsScreen
            // read, so progress and results the activity writes reach those screens.
            NavScreen.HOME -> HomeScreen(
                entitlement = entitlement.value,
                onStartQuickScan = {
                    activity.startQuickScan(currentScreen, scanProgress, detectedThreats, allScannedApps)
                },
                onOpenCves = { currentScreen.value = NavScreen.CVE_CENTER },
                onOpenPrivacy = { currentScreen.value = NavScreen.PRIVACY },
                onOpenDeviceSecurity = { currentScreen.value = NavScreen.DEVICE_SECURITY },
                onOpenNetworkGuard = { currentScreen.value = NavScreen.NETWORK_GUARD },
                onOpenLicense = { currentScreen.value = NavScreen.LICENSE },
                onOpenSettings = { currentScreen.value = NavScreen.SETTINGS },
                onOpenSecurityAi = { currentScreen.value = NavScreen.SECURITY_AI }
            )

            // Only the current progress value is passed; a rescan from here uses the same activity
            // entry point as HOME.
            NavScreen.SCAN -> ScanScreen(
                scanProgress = scanProgress.value,
                onStartQuickScan = {
                    activity.startQuickScan(currentScreen, scanProgress, detectedThreats, allScannedApps)
                }
            )

            // Back goes to HOME, not to SCAN.
            NavScreen.SCAN_RESULTS -> ScanResultsScreen(
                threats = detectedThreats.value,
                onBack = { currentScreen.value = NavScreen.HOME },
                onStartRemediation = { item: ScannedItem -> activity.startRemediation(item) },
                onAnalyzeApp = { item: ScannedItem -> activity.analyzeApp(item) }
            )

            // The navigate callback assigns whatever NavScreen it is given, so AppsScreen can move
            // to any screen.
            NavScreen.APPS -> AppsScreen(
                apps = allScannedApps.value,
                onNavigate = { screen: NavScreen -> currentScreen.value = screen },
                onAnalyzeApp = { item: ScannedItem -> activity.analyzeApp(item) }
            )

            NavScreen.PRIVACY -> PrivacyCenterScreen(
                report = privacyReport.value,
                onBack = { currentScreen.value = NavScreen.HOME }
            )

            // evaluatePosture() runs during composition, so it is called again each time this
            // branch recomposes.
            NavScreen.DEVICE_SECURITY -> DeviceSecurityScreen(
                assessment = activity.deviceSecurityCenter.evaluatePosture(),
                onBack = { currentScreen.value = NavScreen.HOME }
            )

            NavScreen.NETWORK_GUARD -> NetworkGuardScreen(
                onBack = { currentScreen.value = NavScreen.HOME }
            )

            // The activation callback gets the entitlement and screen holders, so the activity can
            // update the licence state and change screens itself.
            NavScreen.LICENSE -> LicenseScreen(
                entitlement = entitlement.value,
                onActivateKey = { key: String -> activity.activateLicense(key, entitlement, currentScreen) },
                onBack = { currentScreen.value = NavScreen.HOME }
            )

            NavScreen.SECURITY_AI -> SecurityAiScreen(
                onBack = { currentScreen.value = NavScreen.HOME }
            )

            // CveCenterScreen and SettingsScreen pass the same isSyncingThreats and cvesList
            // holders, so a sync started from either one shows as syncing here.
            NavScreen.CVE_CENTER -> CveCenterScreen(
                cves = cvesList.value,
                onBack = { currentScreen.value = NavScreen.HOME },
                onSyncThreats = { activity.syncThreatIntel(isSyncingThreats, cvesList) },
                isSyncing = isSyncingThreats.value
            )

            // The value from the settings screen goes to updateSetting along with the entitlement
            // holder; this screen has no back callback.
            NavScreen.SETTINGS -> SettingsScreen(
                entitlement = entitlement.value,
                onActivateLicense = { value -> activity.updateSetting(value, entitlement) },
                onCheckThreatUpdates = { activity.syncThreatIntel(isSyncingThreats, cvesList) }
            )

            else -> {}
        }
    }
}
