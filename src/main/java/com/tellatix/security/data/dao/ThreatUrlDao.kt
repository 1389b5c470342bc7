/*
 * Room access to malicious URLs: exact URL lookup, a LIKE search on the domain column that returns
 * every match, bulk upsert, full wipe and count.
 */
package com.tellatix.security.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tellatix.security.data.entities.ThreatUrlEntity

@Dao
interface ThreatUrlDao {
    /**
     * Only an exact, character-for-character match on the full URL is found.
     */
    @Query("SELECT * FROM threat_urls WHERE url = :url LIMIT 1")
    suspend fun findByUrl(url: String): ThreatUrlEntity?

    @Query("SELECT * FROM threat_urls WHERE domain LIKE :domain")
    suspend fun findByDomain(domain: String): List<ThreatUrlEntity>

    /**
     * A URL that is already stored under the same key is overwritten by the new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(urls: List<ThreatUrlEntity>)

    @Query("DELETE FROM threat_urls")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM threat_urls")
    suspend fun count(): Int
}
