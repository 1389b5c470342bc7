/*
 * Room access to scan history: an append-only insert and a newest-first read of recent entries.
 */
package com.tellatix.security.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.tellatix.security.data.entities.ScanHistoryEntity

@Dao
interface ScanHistoryDao {
    /**
     * The default conflict strategy aborts on a duplicate key; the returned Long is the new row
     * ID.
     */
    @Insert
    suspend fun insert(scan: ScanHistoryEntity): Long

    @Query("SELECT * FROM scan_history ORDER BY timestamp DESC LIMIT 100")
    suspend fun getRecentScans(): List<ScanHistoryEntity>
}
