/*
 * Records one engine's verdict; threatName and details default to null, and scanSuccessful must
 * always be passed.
 */
package com.tellatix.security.engine

data class EngineScanResult(
    val engineName: String,
    val engineVersion: String,
    val verdict: SecurityVerdict,
    val threatName: String? = null,
    val details: String? = null,
    val isExternalEngine: Boolean = false,
    val scanSuccessful: Boolean
)
