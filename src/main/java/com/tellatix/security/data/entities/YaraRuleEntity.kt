/*
 * Room entity for the yara_rules table, with one row per ruleId, holding the rule's strings as one
 * CSV text plus a condition string.
 */
package com.tellatix.security.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Unlike the other threat entities, confidence has no default; new rules default to ACTIVE,
 * version 1, verified and ALERT.
 */
@Entity(tableName = "yara_rules")
data class YaraRuleEntity(
    @PrimaryKey val ruleId: String,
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
    val action: String = "ALERT",
)
