package com.tellatix.security.engine

import com.tellatix.security.data.entities.ThreatHashEntity

/**
 * sha256 is the file's lower-case hex digest; cachedThreatMatch is its threat_hashes row, or null
 * when the hash is not listed.
 */
data class FileHashResult(
    val sha256: String,
    val cachedThreatMatch: ThreatHashEntity?
)
