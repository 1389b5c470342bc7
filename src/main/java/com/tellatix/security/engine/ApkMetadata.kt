/*
 * Holds what is known about one APK (manifest values, permissions, exported component counts,
 * native libraries, domains, signing digest) together with the ApkIndicator findings raised for
 * it.
 */
package com.tellatix.security.engine

/**
 * signingCertSha256 is nullable, so readers must handle an absent digest.
 */
data class ApkMetadata(
    val packageName: String,
    val appName: String,
    val versionName: String,
    val versionCode: Long,
    val minSdk: Int,
    val targetSdk: Int,
    val isSystemApp: Boolean,
    val permissions: List<String>,
    val sensitivePermissions: List<String>,
    val exportedActivitiesCount: Int,
    val exportedServicesCount: Int,
    val exportedReceiversCount: Int,
    val exportedProvidersCount: Int,
    val nativeLibraries: List<String>,
    val embeddedDomains: List<String>,
    val signingCertSha256: String?,
    val isDebuggable: Boolean,
    val suspiciousIndicators: List<ApkIndicator>
)
