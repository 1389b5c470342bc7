/*
 * Verdict levels from SAFE through MALICIOUS, plus UNKNOWN.
 */
package com.tellatix.security.engine

enum class SecurityVerdict {
    SAFE,
    LOW_RISK,
    SUSPICIOUS,
    HIGH_RISK,
    MALICIOUS,
    UNKNOWN
}
