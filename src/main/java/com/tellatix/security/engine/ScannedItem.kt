/*
 * One scanned app or file with its hash and risk evaluation; filePath defaults to null.
 */
package com.tellatix.security.engine

data class ScannedItem(
    val appName: String,
    val packageName: String,
    val versionName: String,
    val sha256: String,
    val isSystemApp: Boolean,
    val riskEvaluation: RiskEvaluation,
    val filePath: String? = null
)
