package com.dorbevia.launcher

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A slot on the dock. */
@Entity(tableName = "dock_items")
data class DockEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String = "",
    val kind: String = "APP",
    val packageName: String? = null,
    val url: String? = null,
    val fileUri: String? = null,
    val deckItemId: Long? = null,
    val sortOrder: Int = 0
)
