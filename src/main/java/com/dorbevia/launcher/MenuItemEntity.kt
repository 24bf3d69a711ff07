package com.dorbevia.launcher

import androidx.room.Entity

// =====================================================================
// Top menu — a persisted menu entry.  Entries are grouped by `menuName`
// and ordered by `sortOrder`.
// =====================================================================
@Entity(tableName = "menu_items", primaryKeys = ["menuName", "id"])
data class MenuItemEntity(
    val menuName: String = "",
    val id: String = "",
    val title: String = "",
    val target: String = "",
    val sortOrder: Int = 0,
)
