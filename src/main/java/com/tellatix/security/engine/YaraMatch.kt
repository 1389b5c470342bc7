/*
 * Holds one rule hit from evaluateApk: the rule's details and the strings that were found.
 */
package com.tellatix.security.engine

data class YaraMatch(
    val ruleId: String,
    val ruleName: String,
    val severity: String,
    val confidence: Int,
    val description: String,
    val matchedStrings: List<String>
)
