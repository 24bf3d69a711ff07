/*
 * Room data access for deck_items rows, each a DeckItemEntity; every call is a suspend function,
 * so it must run from a coroutine.
 */
package com.dorbevia.launcher

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * DAO for the deck_items table.
 */
@Dao
interface DeckDao {
    /**
     * Rows with equal sortOrder fall back to id order, so the list order is stable.
     */
    @Query("SELECT * FROM deck_items WHERE category = :cat ORDER BY sortOrder ASC, id ASC")
    suspend fun byCategory(cat: String): List<DeckItemEntity>

    /** Insert-or-replace keeping the original primary key. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: DeckItemEntity): Long

    @Update
    suspend fun update(item: DeckItemEntity)

    @Delete
    suspend fun delete(item: DeckItemEntity)

    @Query("DELETE FROM deck_items WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM deck_items WHERE id = :id LIMIT 1")
    suspend fun byId(id: Long): DeckItemEntity?

    @Query("SELECT * FROM deck_items ORDER BY category, parentId, sortOrder, id")
    suspend fun all(): List<DeckItemEntity>
}
