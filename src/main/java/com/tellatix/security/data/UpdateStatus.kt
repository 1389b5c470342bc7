/*
 * Reports whether an update is available, both version numbers, counts of added entries per
 * category, and a message.
 */
package com.tellatix.security.data

data class UpdateStatus(
    val available: Boolean,
    val remoteVersion: Long,
    val localVersion: Long,
    val hashesAdded: Int,
    val domainsAdded: Int,
    val urlsAdded: Int,
    val rulesAdded: Int,
    val message: String
)
