/*
 * Room data access for DockEntity rows in dock_items; clear empties the whole table, while
 * deleteById removes one slot.
 */
package com.dorbevia.launcher

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DockDao {
    /**
     * Slots come back by sortOrder, with ties broken by id.
     */
    @Query("SELECT * FROM dock_items ORDER BY sortOrder ASC, id ASC")
    suspend fun all(): List<DockEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: DockEntity): Long

    @Delete
    suspend fun delete(item: DockEntity)

    @Query("DELETE FROM dock_items WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM dock_items")
    suspend fun clear()
}
