package com.tellatix.security.data.entities

/**
 * Equality and hashCode compare all eight fields, not only cveId.
 */
data class CveEntity(
    val cveId: String,
    val title: String,
    val description: String,
    val cvssScore: Double,
    val severity: String,
    val affectedVersions: String,
    val patchedBulletin: String,
    val remediation: String
)
