/*
 * Plain holder with the same fields and defaults as DeckItemEntity, but with no Room annotations,
 * so it maps to no table.
 */
package com.dorbevia.launcher

data class DeckItem(
    val id: Long = 0,
    val category: String = "APPS",
    val title: String = "",
    val kind: String = "APP",
    val packageName: String? = null,
    val url: String? = null,
    val fileUri: String? = null,
    val parentId: Long? = null,
    val sortOrder: Int = 0,
    val customIconPath: String? = null,
    val widgetId: Int? = null
)
