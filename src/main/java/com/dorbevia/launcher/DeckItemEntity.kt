package com.dorbevia.launcher

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One node in the mindmap. */
@Entity(tableName = "deck_items")
data class DeckItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val category: String = "APPS",
    val title: String = "",
    val kind: String = "APP",
    val packageName: String? = null,
    val url: String? = null,
    val fileUri: String? = null,
    val parentId: Long? = null,
    val sortOrder: Int = 0,
    /** Optional override icon path. */
    val customIconPath: String? = null,
    val widgetId: Int? = null
)
