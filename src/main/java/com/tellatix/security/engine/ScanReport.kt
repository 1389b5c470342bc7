/*
 * Summarises one scan: its type, counts, threats found, overall score and duration in
 * milliseconds.
 */
package com.tellatix.security.engine

data class ScanReport(
    val scanType: ScanType,
    val totalScanned: Int,
    val threatsFound: List<ScannedItem>,
    val scannedApps: List<ScannedItem>,
    val overallSecurityScore: Int,
    val durationMs: Long
)
