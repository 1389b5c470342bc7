/*
 * Lists six risk grades, with ordinals running from SAFE to CRITICAL.
 */
package com.tellatix.security.engine

enum class ThreatVerdict {
    SAFE,
    LOW_RISK,
    SUSPICIOUS,
    HIGH_RISK,
    VERY_HIGH_RISK,
    CRITICAL
}
