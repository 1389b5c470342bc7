/*
 * Room access to YARA rules: reads the rules not marked BLOCK, with bulk upsert and count; a NULL
 * status or action also drops a row, since != against NULL is not true.
 */
package com.tellatix.security.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tellatix.security.data.entities.YaraRuleEntity

@Dao
interface YaraRuleDao {
    /**
     * Excludes rules whose status or action is BLOCK.
     */
    @Query("SELECT * FROM yara_rules WHERE status != 'BLOCK' AND action != 'BLOCK'")
    suspend fun getAllActiveRules(): List<YaraRuleEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rules: List<YaraRuleEntity>)

    /**
     * Counts every rule, including the BLOCK ones that getAllActiveRules leaves out.
     */
    @Query("SELECT COUNT(*) FROM yara_rules")
    suspend fun count(): Int
}
