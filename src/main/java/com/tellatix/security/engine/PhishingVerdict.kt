/*
 * Verdict values; MALICIOUS arises only from stored threat records.
 */
package com.tellatix.security.engine

enum class PhishingVerdict {
    SAFE, SUSPICIOUS, PHISHING, MALICIOUS, UNKNOWN
}
