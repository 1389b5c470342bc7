package com.tellatix.security.core

/**
 * Local license state, tied to a single device through boundDeviceId.
 */
data class LocalEntitlement(
    val licenseKey: String,
    val planCode: String,
    val status: ClientLicenseStatus,
    val boundDeviceId: String,
    val lastVerifiedTimestamp: Long,
    val offlineGraceDaysRemaining: Int // Days remaining in the offline grace period
)
