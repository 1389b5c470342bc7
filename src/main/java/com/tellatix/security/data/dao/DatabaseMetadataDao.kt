/*
 * Keeps database metadata as a single row read back by id 0, written with replace-on-conflict.
 */
package com.tellatix.security.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tellatix.security.data.entities.DatabaseMetadataEntity

@Dao
interface DatabaseMetadataDao {
    /**
     * Returns null until a row with id 0 has been stored.
     */
    @Query("SELECT * FROM database_metadata WHERE id = 0 LIMIT 1")
    suspend fun getMetadata(): DatabaseMetadataEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setMetadata(metadata: DatabaseMetadataEntity)
}
