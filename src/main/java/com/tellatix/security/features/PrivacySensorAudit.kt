/*
 * Records one sensor's access audit: app counts, non-system app names and a risk label.
 */
package com.tellatix.security.features

data class PrivacySensorAudit(
    val sensorName: String,
    val totalAppsWithAccess: Int,
    val nonSystemAppsWithAccess: List<String>,
    val riskLevel: String
)
