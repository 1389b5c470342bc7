package com.tellatix.security.data.entities

/**
 * quarantinedAt defaults to construction time in epoch milliseconds; copy() keeps it.
 */
data class QuarantineEntity(
    val id: String,
    val originalPath: String,
    val quarantinedFileName: String,
    val fileName: String,
    val sha256: String,
    val threatName: String,
    val detectionSource: String,
    val quarantinedAt: Long = System.currentTimeMillis(),
    val sizeBytes: Long
)
