package com.tellatix.security.engine

/**
 * Returned by AntivirusEngineProvider.checkHash; threatName stays null and confidence 0 unless a
 * provider flags the hash.
 */
data class HashReputation(
    val sha256Hash: String,
    val isMalicious: Boolean,
    val threatName: String? = null,
    val confidence: Int = 0,
    val sourceName: String
)
