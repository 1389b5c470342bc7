package com.tellatix.security.core

/**
 * Result of IntegrityValidator.assessDeviceIntegrity.
 */
data class IntegrityReport(
    val hasRootIndicators: Boolean,
    val overallIntegrityVerdict: String
)
