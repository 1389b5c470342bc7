/*
 * Room entity recording a quarantined file: where it came from, its stored name, its hash, the
 * detected threat and its size.
 */
package com.tellatix.security.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * quarantinedAt is stored in the column "timestamp" and defaults to the time the object is built.
 */
@Entity(tableName = "quarantined_files")
data class QuarantineEntity(
    @PrimaryKey val id: String,
    val originalPath: String,
    val quarantinedFileName: String,
    val fileName: String,
    val sha256: String,
    val threatName: String,
    val detectionSource: String,
    @ColumnInfo(name = "timestamp") val quarantinedAt: Long = System.currentTimeMillis(),
    val sizeBytes: Long
)
