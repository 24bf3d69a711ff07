/*
 * Mutable per-orb record: world position plus expansion progress and entry start time.
 */
package com.dorbevia.launcher

data class OrbState(
    val category: Category,
    val label: String,
    var worldX: Float,
    var worldY: Float,
    var expandProgress: Float = 0f,
    var enterStartMs: Long = 0L,
)
