/*
 * Room access to quarantine records: a newest-first listing, lookup and deletion by string id, and
 * an insert that overwrites any record with the same key.
 */
package com.tellatix.security.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tellatix.security.data.entities.QuarantineEntity

@Dao
interface QuarantineDao {
    @Query("SELECT * FROM quarantined_files ORDER BY timestamp DESC")
    suspend fun getAllQuarantined(): List<QuarantineEntity>

    /**
     * Returns null when no record has this id.
     */
    @Query("SELECT * FROM quarantined_files WHERE id = :id LIMIT 1")
    suspend fun findById(id: String): QuarantineEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: QuarantineEntity)

    /**
     * Deleting an id that is not present changes nothing and does not fail.
     */
    @Query("DELETE FROM quarantined_files WHERE id = :id")
    suspend fun delete(id: String)
}
