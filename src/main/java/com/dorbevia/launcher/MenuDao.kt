/*
 * Room access to menu entries keyed by menu name plus id.
 */
package com.dorbevia.launcher

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao interface MenuDao {
    /**
     * Unknown menu names yield an empty list.
     */
    @Query("SELECT * FROM menu_items WHERE menuName = :menu ORDER BY sortOrder ASC") suspend fun byMenu(menu: String): List<MenuItemEntity>
    @Query("SELECT * FROM menu_items") suspend fun all(): List<MenuItemEntity>
    /**
     * A row sharing menuName and id is replaced, so this inserts or updates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(item: MenuItemEntity)
    @Query("DELETE FROM menu_items WHERE menuName = :menu AND id = :id") suspend fun delete(menu: String, id: String)
    @Query("DELETE FROM menu_items WHERE menuName = :menu") suspend fun clearMenu(menu: String)
}
