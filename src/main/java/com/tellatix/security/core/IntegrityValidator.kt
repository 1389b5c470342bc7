/*
 * Each call probes the paths and the build tags again and keeps no result.
 */
package com.tellatix.security.core

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Looks for root indicators: an su binary on the usual paths or a build signed with test-keys.
 */
class IntegrityValidator(private val context: Context) {

    fun assessDeviceIntegrity(): IntegrityReport {
        val hasSuBinary = SU_PATHS.any { File(it).exists() }
        // Build.TAGS can be null; comparing with true counts that as no test-keys.
        val hasTestKeys = Build.TAGS?.contains("test-keys") == true
        // An su binary outranks test-keys, so a build with both reads ROOTED, while
        // hasRootIndicators is true for either.
        val verdict = when {
            hasSuBinary -> "ROOTED"
            hasTestKeys -> "TEST_KEYS"
            else -> "INTACT"
        }
        return IntegrityReport(hasRootIndicators = hasSuBinary || hasTestKeys, overallIntegrityVerdict = verdict)
    }

    companion object {
        private val SU_PATHS = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
        )
    }
}
