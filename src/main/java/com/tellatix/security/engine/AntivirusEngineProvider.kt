package com.tellatix.security.engine

import java.io.File

/**
 * Interface for pluggable antivirus detection engines.
 */
interface AntivirusEngineProvider {
    /**
     * Identity and version values reported with results; the scan and reputation calls below are
     * suspend functions, so callers need a coroutine.
     */
    val providerId: String
    val displayName: String
    val engineVersion: String
    val databaseVersion: Long

    /**
     * Scans a local file and returns the detection verdicts.
     */
    suspend fun scanFile(file: File): EngineScanResult

    /**
     * Scans a local APK file and returns the detection verdict.
     */
    suspend fun scanApk(apkFile: File): EngineScanResult

    /**
     * Queries the reputation of a given URL.
     */
    suspend fun checkUrl(url: String): UrlReputation

    /**
     * Queries the reputation of a file hash (SHA-256).
     */
    suspend fun checkHash(sha256: String): HashReputation
}
