/*
 * Room access to stored CVE records: a bounded listing, a pattern search over ID and description,
 * and a bulk insert that replaces rows on key conflict.
 */
package com.tellatix.security.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tellatix.security.data.entities.CveEntity

@Dao
interface CveDao {
    /**
     * Sorts cveId as text, descending, and returns at most 500 rows.
     */
    @Query("SELECT * FROM learned_cves ORDER BY cveId DESC LIMIT 500")
    suspend fun getAllCves(): List<CveEntity>

    /**
     * The caller must put LIKE wildcards in query, e.g. "%ssl%"; without them this finds only
     * exact matches.
     */
    @Query("SELECT * FROM learned_cves WHERE cveId LIKE :query OR description LIKE :query")
    suspend fun search(query: String): List<CveEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(cves: List<CveEntity>)
}
