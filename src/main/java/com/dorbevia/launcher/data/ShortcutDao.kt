/*
 * Room queries and writes for the shortcuts table, which ShortcutRepository calls.
 */
package com.dorbevia.launcher.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.dorbevia.launcher.model.ShortcutNode
import kotlinx.coroutines.flow.Flow

@Dao
interface ShortcutDao {

    @Query("SELECT * FROM shortcuts")
    fun observeAll(): Flow<List<ShortcutNode>>

    @Query("SELECT * FROM shortcuts")
    suspend fun getAll(): List<ShortcutNode>

    @Query("SELECT * FROM shortcuts WHERE clusterId = :clusterId")
    suspend fun getByCluster(clusterId: String): List<ShortcutNode>

    /**
     * On a primary key clash, REPLACE removes the old row and inserts this one. It returns the new
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(node: ShortcutNode): Long

    @Update
    suspend fun update(node: ShortcutNode)

    @Delete
    suspend fun delete(node: ShortcutNode)

    /**
     * An id with no matching row deletes nothing.
     */
    @Query("DELETE FROM shortcuts WHERE id = :id")
    suspend fun deleteById(id: Long)
}
