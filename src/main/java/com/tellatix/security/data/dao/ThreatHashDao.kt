/*
 * Room access to known-bad SHA-256 hashes: exact lookup, bulk upsert, full wipe and row count.
 */
package com.tellatix.security.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tellatix.security.data.entities.ThreatHashEntity

@Dao
interface ThreatHashDao {
    /**
     * Plain string equality, so the hash must use the same letter case and formatting as the
     * stored values.
     */
    @Query("SELECT * FROM threat_hashes WHERE sha256 = :hash LIMIT 1")
    suspend fun findBySha256(hash: String): ThreatHashEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(hashes: List<ThreatHashEntity>)

    /**
     * Deletes all hashes; re-inserting does not remove entries that were dropped upstream.
     */
    @Query("DELETE FROM threat_hashes")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM threat_hashes")
    suspend fun count(): Int
}
