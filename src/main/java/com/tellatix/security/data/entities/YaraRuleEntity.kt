package com.tellatix.security.data.entities

/**
 * Unlike the threat entities, confidence has no default and must always be supplied.
 */
data class YaraRuleEntity(
    val ruleId: String,
    val ruleName: String,
    val description: String,
    val severity: String,
    val confidence: Int,
    val stringsCsv: String,
    val condition: String,
    val status: String = "ACTIVE",
    val version: Long = 1,
    val checksumSha256: String = "",
    val isVerified: Boolean = true,
)
