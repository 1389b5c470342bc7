/*
 * Room entity holding one learned CVE per cveId; severity, affected versions and publish date are
 * stored as plain strings.
 */
package com.tellatix.security.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "learned_cves")
data class CveEntity(
    @PrimaryKey val cveId: String,
    val title: String,
    val description: String,
    val cvssScore: Double,
    val severity: String,
    val affectedVersions: String,
    val publishDate: String,
    val mitigation: String
)
