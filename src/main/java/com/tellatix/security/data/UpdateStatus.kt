package com.tellatix.security.data

/**
 * Outcome of an update, with a count of added entries per kind.
 */
data class UpdateStatus(
    val isSuccess: Boolean,
    val remoteVersion: Long,
    val currentVersion: Long,
    val hashesAdded: Int,
    val domainsAdded: Int,
    val urlsAdded: Int,
    val yaraRulesAdded: Int,
    val message: String
)
