/*
 * Ranks permission risk, with constants declared in ascending order from SAFE to CRITICAL.
 */
package com.tellatix.security.engine

enum class PermissionRisk {
    SAFE, MODERATE, HIGH, CRITICAL
}
