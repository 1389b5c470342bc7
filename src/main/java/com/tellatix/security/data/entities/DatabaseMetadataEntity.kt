package com.tellatix.security.data.entities

/**
 * id defaults to 1 and isVerified to true unless passed explicitly.
 */
data class DatabaseMetadataEntity(
    val id: Int = 1,
    val databaseVersion: Long,
    val releaseId: String,
    val lastUpdated: Long,
    val checksumSha256: String,
    val isVerified: Boolean = true
)
