package com.tellatix.security.engine

/**
 * A YARA rule hit together with the version of the rule that produced it
 */
data class YaraScanMatch(
    val ruleId: String,
    val ruleName: String,
    val severity: String,
    val confidence: Int,
    val description: String,
    val matchedStrings: List<String>,
    val ruleVersion: Long
)
