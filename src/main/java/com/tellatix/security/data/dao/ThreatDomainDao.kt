/*
 * Room access to the malicious-domain table: exact lookup, suffix matching of hosts against stored
 * base domains, bulk upsert, full wipe and row count.
 */
package com.tellatix.security.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tellatix.security.data.entities.ThreatDomainEntity

@Dao
interface ThreatDomainDao {
    /**
     * Exact equality only; "sub.bad.example" does not find "bad.example" here, so use
     * matchSubdomain for hosts.
     */
    @Query("SELECT * FROM threat_domains WHERE domain = :domain LIMIT 1")
    suspend fun findByDomain(domain: String): ThreatDomainEntity?

    /** Match the exact host or any subdomain of a malicious base domain (e.g. sub.bad.example matches bad.example). */
    @Query("SELECT * FROM threat_domains WHERE :host = domain OR :host LIKE ('%.' || domain) LIMIT 1")
    suspend fun matchSubdomain(host: String): ThreatDomainEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(domains: List<ThreatDomainEntity>)

    /**
     * Removes every domain row; the insertAll replace strategy alone never deletes stale entries.
     */
    @Query("DELETE FROM threat_domains")
    suspend fun clear()

    /**
     * The total row count, used as a size figure and not for lookup.
     */
    @Query("SELECT COUNT(*) FROM threat_domains")
    suspend fun count(): Int
}
