/*
 * Runs malware scans over installed apps or a single APK file and turns the collected evidence
 * into risk verdicts for display. For each app, performScan computes a SHA-256 and matches it
 * against known threat hashes, reads manifest metadata, runs the active YARA rules, checks
 * embedded domains with the phishing engine and looks up the installer. All of this is packed into
 * a RiskEvidencePackage for ThreatRiskEngine, whose verdict is mapped onto the UI's ThreatVerdict.
 * Progress is emitted as a Flow of cumulative snapshots, and one history row is stored at the end.
 * scanStandaloneApk runs the same pipeline on one file, while getInstalledAppItems scores every
 * app from metadata alone.
 */
package com.tellatix.security.engine

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import com.tellatix.security.data.TellatixDatabase
import com.tellatix.security.data.entities.ScanHistoryEntity
import com.tellatix.security.data.entities.ThreatHashEntity
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class ScanEngine(
    private val context: Context,
    private val database: TellatixDatabase
) {
    /**
     * The four helpers below are built once per engine and shared by all three scan methods; the
     * hash service and phishing engine read from the same database the engine writes history to.
     */
    private val hashService = HashService(database)
    private val apkAnalyzer = ApkAnalyzer(context)
    private val yaraScanner = YaraScanner()
    private val phishingEngine = PhishingDetectionEngine(database)

    /**
     * Performs a scan based on the requested ScanType, emitting ScanProgress increments.
     * Quick Scan looks at third-party apps, other scan types look at all apps.
     */
    fun performScan(scanType: ScanType): Flow<ScanProgress> = flow {
        val packageManager = context.packageManager
        var installedApps = try {
            // If listing packages throws, the scan continues with an empty list, so the collector
            // only receives the start and completion snapshots.
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        } catch (e: Exception) {
            emptyList<ApplicationInfo>()
        }

        // Filter based on scan type; fall back to the first 25 apps when no third-party app is found
        if (scanType == ScanType.QUICK_SCAN) {
            // An app counts as third-party when FLAG_SYSTEM is clear. If only system apps are
            // visible, Quick Scan falls back to the first 25 entries instead of scanning nothing.
            val nonSystemApps = installedApps.filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
            installedApps = if (nonSystemApps.isEmpty()) {
                installedApps.take(25)
            } else {
                nonSystemApps
            }
        }

        // totalItems is at least 1, so progress snapshots never report zero total items. With no
        // apps, the snapshots show 1 item while the history row stores installedApps.size, which
        // is 0.
        val totalItems = max(1, installedApps.size)
        var threatsDetected = 0
        val scannedAppsList = mutableListOf<ScannedItem>()
        val threatsList = mutableListOf<ScannedItem>()

        // Get active YARA rules once
        val activeRules = try { database.yaraRuleDao().getAllActiveRules() } catch (e: Exception) { emptyList() }

        // Emit start state
        emit(
            ScanProgress(
                currentStep = "Initializing Multi-Layer Security Engine...",
                itemsScanned = 0,
                totalItems = totalItems,
                percentage = 0,
                threatsDetected = 0,
                scannedApps = emptyList(),
                detectedThreats = emptyList()
            )
        )

        // index is zero-based, so index + 1 is the count of apps finished once this iteration
        // ends.
        for ((index, appInfo) in installedApps.withIndex()) {
            // Checks for cancellation before each app, so a cancelled collector stops the scan
            // between apps rather than part-way through one.
            currentCoroutineContext().ensureActive()

            val appName = try {
                packageManager.getApplicationLabel(appInfo).toString()
            } catch (e: Exception) {
                // Falls back to the package name when no label can be loaded, so every item has a
                // non-empty display name.
                appInfo.packageName
            }

            // A null publicSourceDir makes the File constructor throw, which is caught here and
            // leaves apkFile null, skipping the hashing and YARA steps.
            val apkFile = try { File(appInfo.publicSourceDir) } catch (e: Exception) { null }
            val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0

            // Generate SHA-256 & Match Threat Hash
            var sha256 = ""
            var hashMatch: ThreatHashEntity? = null
            // The hash stays "" when the file is missing or hashing fails. The empty hash then
            // blocks the database lookup below and is passed through to the evidence and the item.
            if (apkFile != null && apkFile.exists()) {
                val hashResult = hashService.computeFileHash(apkFile)
                val hashData = hashResult.getOrNull()
                if (hashData != null) {
                    sha256 = hashData.sha256
                    hashMatch = hashData.cachedThreatMatch
                }
            }
            
            // Falls back to a direct database lookup only when the hash service returned a hash
            // but no cached threat match.
            if (hashMatch == null && sha256.isNotEmpty()) {
                hashMatch = database.threatHashDao().findBySha256(sha256)
            }

            // Parse Manifest & Heuristics
            val apkMetaData = apkAnalyzer.analyzeInstalledApp(appInfo.packageName)

            // YARA rules Scan
            val yaraMatches = if (apkFile != null && apkFile.exists()) {
                yaraScanner.scanApk(apkFile, activeRules)
            } else {
                emptyList()
            }

            // Check Embedded Domains and URLs against phishing engine
            val phishingMatches = mutableListOf<com.tellatix.security.engine.PhishingEvaluation>()
            // Only the first 15 embedded domains are checked, which bounds phishing work per app.
            // Only verdicts other than SAFE and UNKNOWN are kept as evidence.
            apkMetaData?.embeddedDomains?.take(15)?.forEach { url ->
                val eval = phishingEngine.evaluateUrl(url)
                if (eval.verdict != PhishingVerdict.SAFE && eval.verdict != PhishingVerdict.UNKNOWN) {
                    phishingMatches.add(eval)
                }
            }

            // Resolve installing package name
            val installerPackage = try {
                // API 30 and above provide getInstallSourceInfo; older releases use the deprecated
                // getInstallerPackageName. Any exception, such as an unknown package, leaves the
                // installer null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val sourceInfo = packageManager.getInstallSourceInfo(appInfo.packageName)
                    sourceInfo.installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getInstallerPackageName(appInfo.packageName)
                }
            } catch (e: Exception) {
                null
            }

            // Build Risk Evidence Package
            val evidencePackage = com.tellatix.security.engine.RiskEvidencePackage(
                sha256 = sha256,
                hashMatch = hashMatch,
                yaraMatches = yaraMatches,
                apkMetaData = apkMetaData,
                phishingMatches = phishingMatches,
                isSystemApp = isSystem,
                installerPackage = installerPackage
            )

            // Risk Decision Engine Scoring
            val engineVerdict = com.tellatix.security.engine.ThreatRiskEngine.evaluate(evidencePackage)

            // Map SecurityVerdict to ThreatVerdict
            val uiThreatVerdict = when (engineVerdict.verdict) {
                // SecurityVerdict is mapped one-to-one onto the UI enum, and any other verdict is
                // shown as SAFE.
                com.tellatix.security.engine.SecurityVerdict.MALICIOUS -> ThreatVerdict.CRITICAL
                com.tellatix.security.engine.SecurityVerdict.HIGH_RISK -> ThreatVerdict.VERY_HIGH_RISK
                com.tellatix.security.engine.SecurityVerdict.SUSPICIOUS -> ThreatVerdict.SUSPICIOUS
                com.tellatix.security.engine.SecurityVerdict.LOW_RISK -> ThreatVerdict.LOW_RISK
                else -> ThreatVerdict.SAFE
            }

            // Only MALICIOUS and HIGH_RISK verdicts set isMalicious, so SUSPICIOUS and LOW_RISK
            // apps appear in the scanned list but are not counted as threats.
            val riskEval = RiskEvaluation(
                riskScore = engineVerdict.severityScore,
                confidenceScore = engineVerdict.confidence,
                verdict = uiThreatVerdict,
                isMalicious = engineVerdict.verdict == com.tellatix.security.engine.SecurityVerdict.MALICIOUS || engineVerdict.verdict == com.tellatix.security.engine.SecurityVerdict.HIGH_RISK,
                primaryThreatName = engineVerdict.primaryThreatTitle,
                threatFamily = engineVerdict.threatCategory,
                evidenceList = engineVerdict.evidenceList,
                explanation = engineVerdict.explanation,
                securityVerdict = engineVerdict.verdict
            )

            val scannedItem = ScannedItem(
                appName = appName,
                packageName = appInfo.packageName,
                versionName = apkMetaData?.versionName ?: "1.0",
                sha256 = sha256,
                isSystemApp = isSystem,
                riskEvaluation = riskEval,
                filePath = apkFile?.absolutePath
            )

            // Every app is added to scannedAppsList, but only apps flagged malicious are added to
            // threatsList, so threatsDetected and threatsList.size always match.
            scannedAppsList.add(scannedItem)
            if (riskEval.isMalicious) {
                threatsDetected++
                threatsList.add(scannedItem)
            }

            // The value is computed in floating point and then truncated. For example, the 5th of
            // 10 apps gives 5 / 10 × 100 = 50, and the 1st of 3 gives 33.
            val percentage = ((index + 1).toFloat() / totalItems * 100).toInt()
            // The lists are copied with toList, so each emitted snapshot keeps its own contents
            // while the loop keeps appending to the mutable lists.
            emit(
                ScanProgress(
                    currentStep = appName,
                    itemsScanned = index + 1,
                    totalItems = totalItems,
                    percentage = percentage,
                    threatsDetected = threatsDetected,
                    scannedApps = scannedAppsList.toList(),
                    detectedThreats = threatsList.toList()
                )
            )

            // Trigger garbage collection every 12 apps
            yield()
            // Because index starts at 0, System.gc is requested after the 1st, 13th, 25th app and
            // so on, not after the 12th.
            if (index % 12 == 0) {
                System.gc()
            }

            // Each app is followed by a short pause: 20 ms when fewer than 30 apps are scanned, 8
            // ms otherwise. For example, 25 apps add 500 ms in total.
            val sleepDelay = if (installedApps.size < 30) 20L else 8L
            delay(sleepDelay)
        }

        // The final snapshot always reports 100% and itemsScanned equal to totalItems, and it is
        // emitted before the history write, so the collector sees completion even if saving fails.
        emit(
            ScanProgress(
                currentStep = "Multi-Layer Scan Completed",
                itemsScanned = totalItems,
                totalItems = totalItems,
                percentage = 100,
                threatsDetected = threatsList.size,
                scannedApps = scannedAppsList.toList(),
                detectedThreats = threatsList.toList()
            )
        )

        // After scan completes, finalize and store history
        val finalRiskScore = max(0, 100 - (threatsList.size * 25))
        // This runs only if the loop finishes. Cancelling the scan ends the flow at ensureActive
        // or delay, so no history row is written.
        try {
            database.scanHistoryDao().insert(
                ScanHistoryEntity(
                    scanType = scanType.name,
                    itemsScanned = installedApps.size,
                    threatsFound = threatsList.size,
                    riskScore = finalRiskScore,
                    timestamp = System.currentTimeMillis()
                )
            )
        } catch (e: Exception) {
            // Ignore db saving failure
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Performs a standalone APK scan (Manual Scan)
     */
    suspend fun scanStandaloneApk(apkFile: File): ScannedItem = withContext(Dispatchers.IO) {
        // Rule-loading failures reduce the YARA step to an empty rule list instead of failing the
        // manual scan.
        val activeRules = try { database.yaraRuleDao().getAllActiveRules() } catch (e: Exception) { emptyList() }

        // Compute Hash
        val hashResult = hashService.computeFileHash(apkFile)
        val hashData = hashResult.getOrNull()
        // If hashing fails, the hash is "" and no threat match is possible from either the cache
        // or the database.
        val sha256 = hashData?.sha256 ?: ""
        var hashMatch = hashData?.cachedThreatMatch
        
        if (hashMatch == null && sha256.isNotEmpty()) {
            // Uses the same fallback as performScan: a direct lookup by hash only when the hash
            // service returned no cached match.
            hashMatch = database.threatHashDao().findBySha256(sha256)
        }

        // Metadata Analyze
        val apkMetaData = apkAnalyzer.analyzeApkFile(apkFile)

        // YARA Scan
        val yaraMatches = yaraScanner.scanApk(apkFile, activeRules)

        // Phishing Scan
        val phishingMatches = mutableListOf<com.tellatix.security.engine.PhishingEvaluation>()
        // Applies the same 15-domain limit and verdict filter as the full scan, so manual results
        // stay comparable with installed-app results.
        apkMetaData?.embeddedDomains?.take(15)?.forEach { url ->
            val eval = phishingEngine.evaluateUrl(url)
            if (eval.verdict != PhishingVerdict.SAFE && eval.verdict != PhishingVerdict.UNKNOWN) {
                phishingMatches.add(eval)
            }
        }

        // Build Risk Evidence Package
        val evidencePackage = com.tellatix.security.engine.RiskEvidencePackage(
            sha256 = sha256,
            hashMatch = hashMatch,
            yaraMatches = yaraMatches,
            apkMetaData = apkMetaData,
            phishingMatches = phishingMatches,
            isSystemApp = false,
            installerPackage = null
        )

        // Execute Scoring
        val engineVerdict = com.tellatix.security.engine.ThreatRiskEngine.evaluate(evidencePackage)

        // Map SecurityVerdict to ThreatVerdict
        val uiThreatVerdict = when (engineVerdict.verdict) {
            com.tellatix.security.engine.SecurityVerdict.MALICIOUS -> ThreatVerdict.CRITICAL
            com.tellatix.security.engine.SecurityVerdict.HIGH_RISK -> ThreatVerdict.VERY_HIGH_RISK
            com.tellatix.security.engine.SecurityVerdict.SUSPICIOUS -> ThreatVerdict.SUSPICIOUS
            com.tellatix.security.engine.SecurityVerdict.LOW_RISK -> ThreatVerdict.LOW_RISK
            else -> ThreatVerdict.SAFE
        }

        val riskEval = RiskEvaluation(
            riskScore = engineVerdict.severityScore,
            confidenceScore = engineVerdict.confidence,
            verdict = uiThreatVerdict,
            isMalicious = engineVerdict.verdict == com.tellatix.security.engine.SecurityVerdict.MALICIOUS || engineVerdict.verdict == com.tellatix.security.engine.SecurityVerdict.HIGH_RISK,
            primaryThreatName = engineVerdict.primaryThreatTitle,
            threatFamily = engineVerdict.threatCategory,
            evidenceList = engineVerdict.evidenceList,
            explanation = engineVerdict.explanation,
            securityVerdict = engineVerdict.verdict
        )

        // Falls back to the file name without its extension and a fixed placeholder package name
        // when the manifest cannot be read, so the item is always complete.
        ScannedItem(
            appName = apkMetaData?.appName ?: apkFile.nameWithoutExtension,
            packageName = apkMetaData?.packageName ?: "com.unknown.apk",
            versionName = apkMetaData?.versionName ?: "1.0",
            sha256 = sha256,
            isSystemApp = false,
            riskEvaluation = riskEval,
            filePath = apkFile.absolutePath
        )
    }

    /**
     * Fetches and runs a rapid 0-100 heuristic check on all installed apps
     * to populate the "Installed Apps" directory list with background computed risks.
     */
    suspend fun getInstalledAppItems(): List<ScannedItem> = withContext(Dispatchers.IO) {
        // Scores all installed apps with no Quick Scan filtering, and it emits no progress and
        // writes no history.
        val packageManager = context.packageManager
        val installedApps = try {
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        } catch (e: Exception) {
            emptyList<ApplicationInfo>()
        }

        installedApps.map { appInfo ->
            val appName = try {
                packageManager.getApplicationLabel(appInfo).toString()
            } catch (e: Exception) {
                appInfo.packageName
            }
            val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            // Only manifest metadata feeds this score: the hash is empty, there are no YARA or
            // phishing matches and no installer. The resulting verdict can therefore be lower than
            // a full scan of the same app.
            val meta = apkAnalyzer.analyzeInstalledApp(appInfo.packageName)
            
            // For directory metadata populating, we run minimal meta only
            val evidencePackage = com.tellatix.security.engine.RiskEvidencePackage(
                sha256 = "",
                hashMatch = null,
                yaraMatches = emptyList(),
                apkMetaData = meta,
                phishingMatches = emptyList(),
                isSystemApp = isSystem,
                installerPackage = null
            )
            val engineVerdict = com.tellatix.security.engine.ThreatRiskEngine.evaluate(evidencePackage)
            // Uses the same verdict mapping and the same malicious rule as the other two scan
            // paths.
            val uiThreatVerdict = when (engineVerdict.verdict) {
                com.tellatix.security.engine.SecurityVerdict.MALICIOUS -> ThreatVerdict.CRITICAL
                com.tellatix.security.engine.SecurityVerdict.HIGH_RISK -> ThreatVerdict.VERY_HIGH_RISK
                com.tellatix.security.engine.SecurityVerdict.SUSPICIOUS -> ThreatVerdict.SUSPICIOUS
                com.tellatix.security.engine.SecurityVerdict.LOW_RISK -> ThreatVerdict.LOW_RISK
                else -> ThreatVerdict.SAFE
            }
            
            val riskEval = RiskEvaluation(
                riskScore = engineVerdict.severityScore,
                confidenceScore = engineVerdict.confidence,
                verdict = uiThreatVerdict,
                isMalicious = engineVerdict.verdict == com.tellatix.security.engine.SecurityVerdict.MALICIOUS || engineVerdict.verdict == com.tellatix.security.engine.SecurityVerdict.HIGH_RISK,
                primaryThreatName = engineVerdict.primaryThreatTitle,
                threatFamily = engineVerdict.threatCategory,
                evidenceList = engineVerdict.evidenceList,
                explanation = engineVerdict.explanation,
                securityVerdict = engineVerdict.verdict
            )
            
            // sha256 is "" and filePath is null here because this listing reads neither the APK
            // contents nor its path.
            ScannedItem(
                appName = appName,
                packageName = appInfo.packageName,
                versionName = meta?.versionName ?: "1.0",
                sha256 = "",
                isSystemApp = isSystem,
                riskEvaluation = riskEval,
                filePath = null
            )
        }.sortedByDescending { it.riskEvaluation.riskScore }
    }
}
