/*
 * Tests ApkAnalyzer.analyzeInstalledApp against packages registered with Robolectric's shadow
 * package manager, each backed by a zip in the cache dir whose classes.dex holds chosen strings.
 * installApp writes that zip, builds a PackageInfo whose sourceDir points at it, and lets a test
 * adjust the PackageInfo through a setup block before it is installed. The third test then
 * overwrites the installed zip with a fuller archive before calling the analyzer, so the analyzer
 * sees the new content. Each test checks the indicator rule IDs, sensitive permissions, receiver
 * count, domains and native libraries reported for one package.
 */
package com.tellatix.security.engine

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Writes a zip standing in for an APK; each entry holds its text as single bytes (a dex's strings). */
internal fun writeApk(file: File, vararg entries: Pair<String, String>): File = file.apply {
    ZipOutputStream(outputStream()).use { zip ->
        entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray(Charsets.ISO_8859_1)) }
    }
}

/** Installs a package whose APK (in the cache dir) has a classes.dex holding [dex]; returns the APK. */
internal fun installApp(
    ctx: Context, pkg: String, label: String, dex: String,
    perms: List<String> = emptyList(), setup: PackageInfo.() -> Unit = {}
): File {
    // The file is named after the package, so installing several packages in one test gives each
    // its own APK.
    val apk = writeApk(File(ctx.cacheDir, "$pkg.apk"), "classes.dex" to dex)
    // The PackageInfo, including whatever setup changed, is complete before installPackage, so the
    // shadow manager reports the state the test set up.
    shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        requestedPermissions = perms.toTypedArray()
        applicationInfo = ApplicationInfo().apply {
            // Both source paths point at the written zip, which is where the archive-based results
            // (dex strings, domains, libraries) come from.
            packageName = pkg; nonLocalizedLabel = label; sourceDir = apk.path; publicSourceDir = apk.path
        }
        // setup runs last, so it can override the fields set above, for example the flags and
        // targetSdkVersion, and can read packageName.
        setup()
    })
    return apk
}

/**
 * Lowercase hex, two digits per byte, so the 32-byte digest becomes 64 characters; tests compare
 * it with the sha256 a scan reports.
 */
internal fun fileSha256(file: File): String =
    MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

/**
 * Shared with other tests in the package; the overlay permission goes into requestedPermissions,
 * while the accessibility one only guards a declared service.
 */
internal const val PERM_ACCESSIBILITY = "android.permission.BIND_ACCESSIBILITY_SERVICE"
internal const val PERM_OVERLAY = "android.permission.SYSTEM_ALERT_WINDOW"

/** Gives the package an accessibility service: declared, protected by the bind permission, not requested. */
internal fun PackageInfo.declareAccessibilityService() {
    // One service named <package>.A11y whose permission field is the bind permission, so the app
    // has an accessibility service although it never requests that permission.
    services = arrayOf(ServiceInfo().also {
        it.name = "$packageName.A11y"; it.packageName = packageName; it.applicationInfo = applicationInfo; it.permission = PERM_ACCESSIBILITY
    })
}

/**
 * Robolectric supplies the application Context and the shadow package manager that installApp
 * writes to.
 */
@RunWith(RobolectricTestRunner::class)
class ApkAnalyzerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val analyzer = ApkAnalyzer(ctx)
    private val sms = listOf("android.permission.RECEIVE_SMS", "android.permission.READ_SMS")

    /**
     * The first `exported` receivers are exported and the rest are not; receivers(pkg, 2, hidden =
     * 2) gives R0 and R1 exported, R2 and R3 hidden, and the analyzer counts 2.
     */
    private fun receivers(pkg: String, exported: Int, hidden: Int = 0) =
        Array(exported + hidden) { i -> ActivityInfo().apply { name = "$pkg.R$i"; packageName = pkg; this.exported = i < exported } }

    @Test
    fun everyIndicatorFiresOnAStealthyApp() {
        // A com.android name with a plain label, the overlay permission plus both SMS permissions,
        // and a dex string naming InMemoryDexClassLoader.
        installApp(ctx, "com.android.sysupdate", "Update", "\u0000InMemoryDexClassLoader\u0000", listOf(PERM_OVERLAY) + sms) {
            declareAccessibilityService()
            applicationInfo!!.targetSdkVersion = 27
            applicationInfo!!.flags = ApplicationInfo.FLAG_DEBUGGABLE
            receivers = receivers(packageName, 3)
        }
        // The ATS combo fires from the overlay permission together with the declared accessibility
        // service, not from a requested bind permission.
        val meta = analyzer.analyzeInstalledApp("com.android.sysupdate")!!
        assertEquals(
            setOf("IND_ATS_COMBO", "IND_SMS_INTERCEPT", "IND_DYNAMIC_DEX", "IND_DISGUISED_NAME",
                "IND_EXPORTED_RECEIVERS", "IND_OBSOLETE_TARGET_SDK", "IND_DEBUGGABLE"),
            meta.suspiciousIndicators.map { it.ruleId }.toSet()
        )
        // sensitivePermissions keeps the order of the request list: overlay first, then the two
        // SMS permissions.
        assertEquals(listOf(PERM_OVERLAY) + sms, meta.sensitivePermissions)
        // Three exported receivers are enough for IND_EXPORTED_RECEIVERS; the second test shows
        // two are not.
        assertEquals(3, meta.exportedReceiversCount)
    }

    @Test
    fun nothingFiresBelowTheThresholdsOrForSystemApps() {
        // half of each permission pair, two exported receivers, target 28, no loader; a system app
        // may use a system-like name and be debuggable
        installApp(ctx, "com.google.service.update.core", "Core", "\u0000DexLoader\u0000", listOf(PERM_OVERLAY, sms[0], "android.permission.INTERNET")) {
            // Target 28 is not obsolete, while 27 in the first test is.
            applicationInfo!!.targetSdkVersion = 28
            // FLAG_SYSTEM is what keeps the com.google.service name and FLAG_DEBUGGABLE from
            // raising indicators here.
            applicationInfo!!.flags = ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_DEBUGGABLE
            receivers = receivers(packageName, 2, hidden = 2)
        }
        val meta = analyzer.analyzeInstalledApp("com.google.service.update.core")!!
        assertEquals(emptyList<ApkIndicator>(), meta.suspiciousIndicators)
        // Only listed sensitive permissions are kept: INTERNET is dropped, and the order of the
        // request list is preserved.
        assertEquals(listOf(PERM_OVERLAY, sms[0]), meta.sensitivePermissions)
        // an unknown target SDK (0) is not obsolete, and an unknown package gives no metadata
        installApp(ctx, "com.example.plain", "Plain", "")
        // An empty dex and no setup leave targetSdkVersion at 0, which raises nothing.
        assertEquals(emptyList<ApkIndicator>(), analyzer.analyzeInstalledApp("com.example.plain")!!.suspiciousIndicators)
        // A package the manager does not know gives null rather than empty metadata.
        assertNull(analyzer.analyzeInstalledApp("com.example.absent"))
    }

    @Test
    fun archiveGivesDomainsAndNativeLibraries() {
        // The zip returned by installApp is overwritten in place with a dex of URL-like strings
        // and two native libraries under different ABI folders.
        writeApk(
            installApp(ctx, "com.example.net", "Net", ""),
            "classes.dex" to "\u0000https://Evil-Login.xyz/path\u0000cdn.example.org:8080\u0000maps.google.com\u0000" +
                "dl.android.com\u0000evil-login.xyz\u0000a.io\u0000",
            "lib/arm64-v8a/libpayload.so" to "", "lib/x86/libpayload.so" to ""
        )
        val meta = analyzer.analyzeInstalledApp("com.example.net")!!
        // Hosts are lowercased with scheme, path and port removed, the repeated host is reported
        // once in first-seen order, and the other three hosts are not reported.
        assertEquals(listOf("evil-login.xyz", "cdn.example.org"), meta.embeddedDomains)
        // Each library entry is reported by file name only, so the same .so under two ABIs appears
        // twice.
        assertEquals(listOf("libpayload.so", "libpayload.so"), meta.nativeLibraries)
        // Domains and native libraries on their own raise no indicator.
        assertTrue(meta.suspiciousIndicators.isEmpty())
    }
}
