/*
 * Describes an identified threat-intelligence source that suspends while looking up a hash or
 * domain and returns a nullable result.
 */
package com.tellatix.security.engine

interface ThreatIntelProvider {
    val providerId: String
    val displayName: String
    suspend fun queryHash(sha256: String): ThreatHashReputationResult?
    suspend fun queryDomain(domain: String): ThreatDomainReputationResult?
}
