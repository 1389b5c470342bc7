package com.tellatix.security.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id defaults to 0 (the row DatabaseMetadataDao reads) and isVerified to true unless passed explicitly.
 */
@Entity(tableName = "database_metadata")
data class DatabaseMetadataEntity(
    @PrimaryKey val id: Int = 0,
    val databaseVersion: Long,
    val releaseId: String,
    val lastUpdated: Long,
    val checksumSha256: String,
    val isVerified: Boolean = true
)
