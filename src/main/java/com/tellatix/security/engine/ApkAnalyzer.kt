/*
 * Builds an ApkMetadata report either for an installed package or for an APK file on disk. Both
 * public entry points first get a PackageInfo from the package manager, asking for permissions,
 * the four component kinds and signing data. They then pass it, along with the archive file, to
 * inspectApk. inspectApk works out permission lists, exported-component counts, SDK levels and
 * flags, and calls inspectApkArchive, which fills three collections owned by the caller from the
 * zip entries and dex bytes. It then hashes a signer certificate and applies seven fixed rules to
 * produce ApkIndicator entries. Lookup errors are caught inside, so only the two public methods
 * return null.
 */
package com.tellatix.security.engine

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.zip.ZipFile

/**
 * Uses the Context only for its packageManager and keeps no state between calls, so one instance
 * can serve both entry points.
 */
class ApkAnalyzer(private val context: Context) {

    /**
     * Retrieves and inspects package-manager metadata and manifest details of an already-installed application.
     */
    fun analyzeInstalledApp(packageName: String): ApkMetadata? {
        val pm = context.packageManager
        val packageInfo = try {
            // The signing flag must match the branch inspectApk reads later. On P and newer,
            // GET_SIGNING_CERTIFICATES fills signingInfo; older versions use GET_SIGNATURES, which
            // fills signatures.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(
                    packageName,
                    PackageManager.GET_PERMISSIONS or
                        PackageManager.GET_ACTIVITIES or
                        PackageManager.GET_SERVICES or
                        PackageManager.GET_RECEIVERS or
                        PackageManager.GET_PROVIDERS or
                        PackageManager.GET_SIGNING_CERTIFICATES
                )
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(
                    packageName,
                    PackageManager.GET_PERMISSIONS or
                        PackageManager.GET_ACTIVITIES or
                        PackageManager.GET_SERVICES or
                        PackageManager.GET_RECEIVERS or
                        PackageManager.GET_PROVIDERS or
                        PackageManager.GET_SIGNATURES
                )
            }
        } catch (e: Exception) {
            // Any lookup failure, such as a package name that is not installed, makes the whole
            // call return null.
            return null
        }

        // Without ApplicationInfo there is no path to the installed APK, so no report is built.
        val appInfo = packageInfo.applicationInfo ?: return null
        val apkFile = try {
            // A null publicSourceDir makes the File constructor throw NullPointerException, which
            // leaves apkFile null. inspectApk then skips the archive scan, so the native library,
            // domain and dynamic-loader results stay empty.
            File(appInfo.publicSourceDir)
        } catch (e: Exception) {
            null
        }

        return inspectApk(apkFile, packageInfo)
    }

    /**
     * Parses and inspects local APK files (such as downloaded/sideloaded files).
     */
    fun analyzeApkFile(apkFile: File): ApkMetadata? {
        // Missing or unreadable files are rejected before the package manager parses anything.
        if (!apkFile.exists() || !apkFile.canRead()) return null
        val pm = context.packageManager

        // Extract package info from APK file
        val packageInfo: PackageInfo? = try {
            val flags = PackageManager.GET_PERMISSIONS or
                PackageManager.GET_ACTIVITIES or
                PackageManager.GET_SERVICES or
                PackageManager.GET_RECEIVERS or
                PackageManager.GET_PROVIDERS
            // The signing certificate is asked for too. Collecting it verifies the signature, so an
            // archive that fails that (an unsigned one) is read again without it.
            @Suppress("DEPRECATION")
            val signingFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
            // An exception thrown by either parse lands in the catch below, and the method then
            // returns null, the same as when both parses return null.
            pm.getPackageArchiveInfo(apkFile.absolutePath, flags or signingFlag) ?: pm.getPackageArchiveInfo(apkFile.absolutePath, flags)
        } catch (e: Exception) {
            null
        }

        if (packageInfo == null) return null

        val appInfo = packageInfo.applicationInfo
        if (appInfo != null) {
            // Point the source paths at the archive file
            appInfo.sourceDir = apkFile.absolutePath
            appInfo.publicSourceDir = apkFile.absolutePath
        }

        return inspectApk(apkFile, packageInfo)
    }

    /**
     * apkFile may be null or stale; every archive-derived field then stays empty, and the dynamic
     * DEX rule cannot fire.
     */
    private fun inspectApk(apkFile: File?, packageInfo: PackageInfo): ApkMetadata {
        val pm = context.packageManager
        val appInfo = packageInfo.applicationInfo
        val appName = try {
            // Uses the package name as the display name when there is no ApplicationInfo or the
            // label lookup throws.
            if (appInfo != null) pm.getApplicationLabel(appInfo).toString() else packageInfo.packageName
        } catch (e: Exception) {
            packageInfo.packageName
        }

        val requestedPermissions = packageInfo.requestedPermissions?.toList() ?: emptyList()
        // Keeps request order and any duplicates, because it filters requestedPermissions through
        // an exact string match.
        val sensitivePermissions = requestedPermissions.filter { isSensitivePermission(it) }

        // A null component array, whether there are no components or no data was returned, counts
        // as zero exported.
        val exportedActivities = packageInfo.activities?.count { it.exported } ?: 0
        val exportedServices = packageInfo.services?.count { it.exported } ?: 0
        val exportedReceivers = packageInfo.receivers?.count { it.exported } ?: 0
        val exportedProviders = packageInfo.providers?.count { it.exported } ?: 0

        // Zero stands for unknown here. Rule 6 tests the range 1..27, so a missing ApplicationInfo
        // never triggers the outdated-SDK indicator.
        val targetSdk = appInfo?.targetSdkVersion ?: 0
        val minSdk = appInfo?.minSdkVersion ?: 0
        val isSystemApp = appInfo != null && (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        val isDebuggable = appInfo != null && (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        val nativeLibraries = mutableListOf<String>()
        val embeddedDomains = mutableListOf<String>()
        val rawSuspiciousStrings = mutableSetOf<String>()

        // The three collections are passed by reference and filled in place, so their contents
        // depend on this call finishing before the rules below read them.
        if (apkFile != null && apkFile.exists()) {
            inspectApkArchive(apkFile, nativeLibraries, embeddedDomains, rawSuspiciousStrings)
        }

        // Extract signing certificate SHA-256
        var signingCertSha256: String? = null
        try {
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }

            // Only the first signer is hashed. Each digest byte is formatted as two lowercase hex
            // digits (0x0a becomes "0a"), giving a 64-character string; on any parsing error the
            // value stays null.
            if (!signatures.isNullOrEmpty()) {
                val certFactory = CertificateFactory.getInstance("X509")
                val cert = certFactory.generateCertificate(signatures[0].toByteArray().inputStream()) as? X509Certificate
                if (cert != null) {
                    val sha256Digest = MessageDigest.getInstance("SHA-256")
                    sha256Digest.update(cert.encoded)
                    signingCertSha256 = sha256Digest.digest().joinToString("") { "%02x".format(it) }
                }
            }
        } catch (e: Exception) {
            // Ignore signature parsing errors
        }

        // --- RUN HEURISTIC STATIC ANALYSIS ---
        val indicators = mutableListOf<ApkIndicator>()

        // 1. Sophisticated ATS Combinations (Accessibility + Overlay)
        // An accessibility service declares the bind permission on its service rather than requesting it.
        if ((requestedPermissions.contains("android.permission.BIND_ACCESSIBILITY_SERVICE") ||
                packageInfo.services?.any { it.permission == "android.permission.BIND_ACCESSIBILITY_SERVICE" } == true) &&
            requestedPermissions.contains("android.permission.SYSTEM_ALERT_WINDOW")) {
            // The rule fires when SYSTEM_ALERT_WINDOW is requested and accessibility shows up
            // either way. For example, a service guarded by BIND_ACCESSIBILITY_SERVICE plus a
            // requested overlay permission is enough, even if the bind permission itself is never
            // requested.
            indicators.add(
                ApkIndicator(
                    ruleId = "IND_ATS_COMBO",
                    title = "Accessibility & Overlay Dual Permission",
                    description = "Combines overlay creation with full accessibility observation, commonly abused by ATS banking trojans.",
                    severity = 8,
                    category = IndicatorCategory.BEHAVIOR
                )
            )
        }

        // 2. Flagged SMS Reading/Intercepting
        if (requestedPermissions.contains("android.permission.RECEIVE_SMS") && 
            requestedPermissions.contains("android.permission.READ_SMS")) {
            // Both SMS permissions are required; an app that requests only RECEIVE_SMS or only
            // READ_SMS does not get this indicator.
            indicators.add(
                ApkIndicator(
                    ruleId = "IND_SMS_INTERCEPT",
                    title = "Comprehensive SMS Interception",
                    description = "Requests both reading and receiving incoming SMS, capable of capturing one-time OTP passwords.",
                    severity = 6,
                    category = IndicatorCategory.PERMISSION
                )
            )
        }

        // 3. Dynamic DEX Loading (Obfuscation / Targets encrypted code)
        val hasDexClassLoader = rawSuspiciousStrings.any { 
            // inspectApkArchive only ever adds these two names. Any byte chunk that contains
            // "InMemoryDexClassLoader" also contains "DexClassLoader", so both are recorded
            // together.
            it.contains("DexClassLoader") || it.contains("InMemoryDexClassLoader") 
        }
        if (hasDexClassLoader) {
            indicators.add(
                ApkIndicator(
                    ruleId = "IND_DYNAMIC_DEX",
                    title = "Dynamic Bytecode Loader Present",
                    description = "Application contains references to dynamic DEX loading, often used to fetch encrypted secondary payloads.",
                    severity = 7,
                    category = IndicatorCategory.BEHAVIOR
                )
            )
        }

        // 4. Disguised Package Class Path (Naming Masquerade)
        val isMasqueradeNamespace = !isSystemApp && 
            (packageInfo.packageName.startsWith("com.android.sys") || 
             packageInfo.packageName.startsWith("com.google.service.update"))
        // This is a plain prefix test on the package name. A non-system package named
        // "com.android.sysupdate" matches, while the same name with FLAG_SYSTEM set does not.
        if (isMasqueradeNamespace) {
            indicators.add(
                ApkIndicator(
                    ruleId = "IND_DISGUISED_NAME",
                    title = "Deceptive System Package Name",
                    description = "Non-system third-party application disguising itself under Android/Google system naming conventions.",
                    severity = 8,
                    category = IndicatorCategory.BEHAVIOR
                )
            )
        }

        // 5. Exposed Components
        if (exportedReceivers > 2) {
            // The threshold is strict: three exported receivers fire the rule and two do not. The
            // actual count is built into the description text.
            indicators.add(
                ApkIndicator(
                    ruleId = "IND_EXPORTED_RECEIVERS",
                    title = "Multiple Exported Broadcast Receivers",
                    description = "$exportedReceivers broadcast receivers are exported to other applications on the device.",
                    severity = 4,
                    category = IndicatorCategory.COMPONENT
                )
            )
        }

        // 6. Obsolete Target API Level
        if (targetSdk in 1..27) {
            // A target of 27 fires this rule, 28 does not, and 0 (unknown) does not.
            indicators.add(
                ApkIndicator(
                    ruleId = "IND_OBSOLETE_TARGET_SDK",
                    title = "Outdated Target SDK ($targetSdk)",
                    description = "Targets legacy Android versions before runtime permission controls and background restrictions were enforced.",
                    severity = 5,
                    category = IndicatorCategory.OBSOLESCENCE
                )
            )
        }

        // 7. Debuggable flag on non-system
        if (isDebuggable && !isSystemApp) {
            // System apps are excluded, so FLAG_DEBUGGABLE alone is not enough.
            indicators.add(
                ApkIndicator(
                    ruleId = "IND_DEBUGGABLE",
                    title = "Application Marked Debuggable",
                    description = "Debug flags are active, allowing memory attachment and debugger inspection.",
                    severity = 4,
                    category = IndicatorCategory.CERTIFICATE
                )
            )
        }

        // On P and newer, longVersionCode also carries the major version bits; older releases only
        // have the int code, which is widened here.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }

        // versionName defaults to "1.0" when the manifest gives none. The two lists passed here
        // are the same mutable instances filled by inspectApkArchive.
        return ApkMetadata(
            packageName = packageInfo.packageName,
            appName = appName,
            versionName = packageInfo.versionName ?: "1.0",
            versionCode = versionCode,
            minSdk = minSdk,
            targetSdk = targetSdk,
            isSystemApp = isSystemApp,
            permissions = requestedPermissions,
            sensitivePermissions = sensitivePermissions,
            exportedActivitiesCount = exportedActivities,
            exportedServicesCount = exportedServices,
            exportedReceiversCount = exportedReceivers,
            exportedProvidersCount = exportedProviders,
            nativeLibraries = nativeLibraries,
            embeddedDomains = embeddedDomains,
            signingCertSha256 = signingCertSha256,
            isDebuggable = isDebuggable,
            suspiciousIndicators = indicators
        )
    }

    /**
     * Walks the zip entries once in archive order. Any exception stops the walk but keeps whatever
     * was added to the collections up to that point.
     */
    private fun inspectApkArchive(
        apkFile: File,
        nativeLibraries: MutableList<String>,
        embeddedDomains: MutableList<String>,
        rawSuspiciousStrings: MutableSet<String>
    ) {
        // If the archive cannot be opened, the method returns with all three collections
        // untouched.
        val zipFile = try { ZipFile(apkFile) } catch (e: Exception) { return }
        try {
            zipFile.use { zip ->
                val entries = zip.entries()
                var filesScanned = 0
                // Only the first four .dex entries in entry order have their bytes read. lib/
                // entries are still listed across the whole archive.
                val maxFilesToInspect = 4 // limit deep binary scanning to classes dex files
                
                val domainRegex = Regex("(?:https?://)?(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}(?::[0-9]+)?")
                
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val entryName = entry.name
                    
                    // Parse Native Libraries
                    if (entryName.startsWith("lib/") && entryName.endsWith(".so")) {
                        // Only the file name is kept and the list is not deduplicated, so the same
                        // library shipped for two ABI folders appears twice.
                        nativeLibraries.add(entryName.substringAfterLast("/"))
                    }
                    
                    // Read Classes DEX files to inspect string literals
                    if (entryName.endsWith(".dex") && filesScanned < maxFilesToInspect) {
                        filesScanned++
                        val maxBytesToRead = minOf(entry.size, 2 * 1024 * 1024L) // read up to 2MB per dex
                        var bytesReadTotal = 0L
                        
                        zip.getInputStream(entry).use { inputStream ->
                            val buffer = ByteArray(65536)
                            var read: Int
                            while (inputStream.read(buffer).also { read = it } != -1) {
                                // The cap is checked before the chunk is counted. The chunk that
                                // reaches the 2 MiB limit is still scanned, and the next read is
                                // dropped unscanned.
                                if (bytesReadTotal >= maxBytesToRead) break
                                bytesReadTotal += read
                                
                                // ISO_8859_1 maps each byte to exactly one char, so ASCII text in
                                // the dex comes through intact. A string split across two 64 KiB
                                // chunks is not matched.
                                val bytesText = String(buffer, 0, read, Charsets.ISO_8859_1)
                                
                                // Find Dynamic Dex Loaders
                                if (bytesText.contains("DexClassLoader")) {
                                    rawSuspiciousStrings.add("DexClassLoader")
                                }
                                if (bytesText.contains("InMemoryDexClassLoader")) {
                                    rawSuspiciousStrings.add("InMemoryDexClassLoader")
                                }
                                
                                // Heuristic Domain extraction
                                if (embeddedDomains.size < 50) {
                                    val matches = domainRegex.findAll(bytesText).take(20)
                                    matches.forEach { match ->
                                        val domain = match.value.lowercase()
                                            .removePrefix("http://")
                                            .removePrefix("https://")
                                            .substringBefore("/")
                                            .substringBefore(":")
                                        
                                        // Keeps domains of 5 to 60 characters that are not already
                                        // present. Subdomains of android.com and google.com are
                                        // dropped, but the bare "google.com" is kept because it
                                        // lacks the leading dot.
                                        if (domain.length in 5..60 && 
                                            !domain.endsWith(".android.com") && 
                                            !domain.endsWith(".google.com") && 
                                            !embeddedDomains.contains(domain)) {
                                            embeddedDomains.add(domain)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore archive read errors
        }
    }

    /**
     * The set is rebuilt on every call and matched by exact string, so permissions outside this
     * list are never marked sensitive.
     */
    private fun isSensitivePermission(permission: String): Boolean {
        val criticalPerms = setOf(
            "android.permission.BIND_ACCESSIBILITY_SERVICE",
            "android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.RECEIVE_SMS",
            "android.permission.READ_SMS",
            "android.permission.SEND_SMS",
            "android.permission.READ_CONTACTS",
            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_BACKGROUND_LOCATION",
            "android.permission.REQUEST_INSTALL_PACKAGES",
            "android.permission.PACKAGE_USAGE_STATS",
            "android.permission.READ_PHONE_STATE",
            "android.permission.PROCESS_OUTGOING_CALLS",
            "android.permission.USE_BIOMETRIC"
        )
        return criticalPerms.contains(permission)
    }
}
