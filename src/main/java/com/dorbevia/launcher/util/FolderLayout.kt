package com.dorbevia.launcher.util

import com.dorbevia.launcher.model.ShortcutNode
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Smart folder placement. Top-level folders are scattered in a ring around
 * the Home folder, and each folder's shortcuts fan outward along the radial
 * "home ray".
 *
 * Pure functions, easy to reason about, no side effects.
 *
 * Conventions:
 *  - `clusterId == "root"` is the topmost layer; the Home folder lives there.
 *  - `clusterId == "home"` is the apps and folders inside Home.
 *  - `clusterId == "folder_<id>"` is the apps inside folder <id>.
 */
object FolderLayout {
    fun isFolder(n: ShortcutNode): Boolean = n.isFolder

    fun keyOf(folder: ShortcutNode): String =
        // Home is root-level but its apps cluster under "home" — special-case
        // it so children land in the right tree.
        if (folder.label == "home" && folder.clusterId == "root") "home"
        else ShortcutNode.folderKey(folder)

    fun childrenOf(nodes: List<ShortcutNode>, parentKey: String): List<ShortcutNode> =
        nodes.filter { it.clusterId == parentKey }.sortedBy { it.id }

    fun findHome(nodes: List<ShortcutNode>): ShortcutNode? =
        nodes.firstOrNull { it.isFolder && it.label == "home" && it.clusterId == "root" }
            ?: nodes.firstOrNull { it.isFolder && it.clusterId == "root" }

    /**
     * True when any ancestor cluster of `node` is collapsed. The walk stops at
     * root, at an unknown parent, or after 32 steps.
     */
    fun isHiddenByCollapse(node: ShortcutNode, collapsed: Set<String>, byId: Map<Long, ShortcutNode>): Boolean {
        var key: String? = node.clusterId
        var guard = 0
        // The 32-step guard ends the walk if the cluster chain loops back on itself, so a cycle
        // counts as not hidden.
        while (key != null && key != "root" && guard++ < 32) {
            if (collapsed.contains(key)) return true
            key = parentKeyOf(key, byId)
        }
        return false
    }

    private fun parentKeyOf(key: String, byId: Map<Long, ShortcutNode>): String? = when {
        key == "home" || key == "dock" -> null                               // home's parent is root, but we treat root as terminal
        key.startsWith("folder_") -> {
            // A folder key with a non-numeric id falls back to Home as its parent.
            val fid = key.removePrefix("folder_").toLongOrNull() ?: return "home"
            val folder = byId[fid]
            // The folder's parent key is exactly the folder's clusterId field
            // — same string used in childrenOf queries.
            folder?.clusterId
        }
        else -> "home"           // unknown clusters attach to home
    }

    /** Even angular distribution on a circle, starting from `startDeg`. */
    fun circlePositions(cx: Float, cy: Float, radius: Float, count: Int, startDeg: Float = -90f): List<Pair<Float, Float>> {
        if (count <= 0) return emptyList()
        // A single node goes straight to the right of the centre, and startDeg is ignored.
        if (count == 1) return listOf(cx + radius to cy)
        return (0 until count).map { i ->
            val a = Math.toRadians((startDeg + (360f * i / count)).toDouble())
            (cx + radius * cos(a).toFloat()) to (cy + radius * sin(a).toFloat())
        }
    }

    /**
     * Arc placed "outward" from the parent. For 1-slot folders straight ahead.
     * For 2-4 slots a 90° fan, 5+ a 120° fan.
     *
     * Caller passes `outwardDeg` — the angle from `parent` to wherever the
     * children should fan.
     */
    fun arcPositions(fx: Float, fy: Float, outwardDeg: Float, radius: Float, count: Int): List<Pair<Float, Float>> {
        if (count <= 0) return emptyList()
        if (count == 1) {
            val a = Math.toRadians(outwardDeg.toDouble())
            return listOf((fx + radius * cos(a).toFloat()) to (fy + radius * sin(a).toFloat()))
        }
        val span = if (count <= 4) 90f else 120f
        return (0 until count).map { i ->
            val a = Math.toRadians((outwardDeg - span / 2 + i * span / (count - 1)).toDouble())
            (fx + radius * cos(a).toFloat()) to (fy + radius * sin(a).toFloat())
        }
    }

    /** Angle (degrees) pointing from (fromX, fromY) toward (toX, toY). */
    fun outwardDeg(fromX: Float, fromY: Float, toX: Float, toY: Float): Float =
        Math.toDegrees(atan2((toY - fromY).toDouble(), (toX - fromX).toDouble())).toFloat()

    /**
     * Lays out the currently-unplaced nodes (those at the world origin from a
     * fresh insert). Other nodes keep their manually-dragged positions.
     * Unplaced folders inside Home take free slots on a ring of radius 1400
     * around Home; unplaced children of every folder take free slots on an
     * outward arc of radius 340. When free slots run out, slots are reused.
     */
    fun layoutNewNodes(all: List<ShortcutNode>): List<ShortcutNode> {
        val home = findHome(all) ?: return all
        val out = all.toMutableList()

        val homeKids = childrenOf(out, "home")
        // A node exactly at (0, 0) counts as unplaced, even if it was dragged there.
        val unplacedHome = homeKids.filter { it.isFolder && it.x == 0f && it.y == 0f }
        if (unplacedHome.isNotEmpty()) {
            val placed = homeKids.filterNot { it in unplacedHome }
            val pool = circlePositions(home.x, home.y, 1400f, homeKids.size)
            // Each placed child reserves the pool slot nearest to its current position. The pool
            // has one slot per Home child, including the unplaced ones.
            val used = placed.mapNotNull { p -> pool.indexOfMinBy { (px, py) -> (px - p.x) * (px - p.x) + (py - p.y) * (py - p.y) } }.toSet()
            var free = pool.indices.filterNot { it in used }.iterator()
            for (f in unplacedHome) {
                // When every free slot is used, slots are handed out again from index 0, so extra
                // nodes land on top of existing ones.
                if (!free.hasNext()) free = pool.indices.iterator()
                val pos = pool[free.next()]
                // The node is replaced in place by a moved copy, so the list order stays the same.
                out[out.indexOf(f)] = f.copy(x = pos.first, y = pos.second)
            }
        }

        // Each folder: unplaced children → free slots on an outward arc.
        // Already-placed children preserved.
        // Indices into out, so a sub-folder placed earlier in this loop is read at its new spot.
        val folders = out.indices.filter { out[it].isFolder }
        for (at in folders) {
            val folder = out[at]
            val key = try { keyOf(folder) } catch (e: Exception) { continue }
            val folderKids = childrenOf(out, key).filter { it.clusterId != "dock" }
            val unplaced = folderKids.filter { it.x == 0f && it.y == 0f }
            if (unplaced.isEmpty()) continue

            // If a folder sits exactly on Home, as Home itself does, atan2(0, 0) gives 0°, so its
            // children fan to the right.
            val outwardAngle = outwardDeg(home.x, home.y, folder.x, folder.y)
            val arc = arcPositions(folder.x, folder.y, outwardAngle, 340f, folderKids.size)
            val slotById = folderKids.mapIndexed { i, n -> n.id to i }.toMap()
            // Here a placed child reserves the arc slot at its own index in the id-sorted list,
            // not the slot nearest to where it sits.
            val taken = folderKids.filterNot { it in unplaced }.mapNotNull { slotById[it.id] }.toSet()
            var freeIter = arc.indices.filterNot { it in taken }.iterator()
            for (k in unplaced) {
                if (!freeIter.hasNext()) freeIter = arc.indices.iterator()
                val pos = arc[freeIter.next()]
                out[out.indexOf(k)] = k.copy(x = pos.first, y = pos.second)
            }
        }
        return out
    }

    private fun <T> List<T>.indexOfMinBy(sel: (T) -> Float): Int? {
        var best: Int? = null
        var bestV = Float.MAX_VALUE
        // The strict < keeps the first index on ties. An empty list returns null.
        forEachIndexed { i, x -> val v = sel(x); if (v < bestV) { bestV = v; best = i } }
        return best
    }

    /** Direct + transitive descendant IDs. */
    fun subtreeIds(all: List<ShortcutNode>, folderKey: String): Set<Long> {
        val byParent = all.groupBy { it.clusterId }
        val out = mutableSetOf<Long>()
        fun walk(key: String) {
            val kids = byParent[key].orEmpty()
            for (k in kids) {
                out += k.id
                // Recursing into each nested folder key collects descendants at every depth.
                if (k.isFolder) walk(keyOf(k))
            }
        }
        walk(folderKey)
        return out
    }
}
