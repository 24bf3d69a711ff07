/*
 * Populates an empty shortcut repository with a starter layout of positioned nodes. A home folder
 * is saved first, then three folders 1400 units from the origin, each turned into a key of the
 * form folder_<id> from the id that save returns. Up to 24 launchable apps, sorted by label, are
 * dealt round-robin to those folders and placed 340 units from their folder, then two web
 * shortcuts are added.
 */
package com.dorbevia.launcher.util

import android.content.Intent
import android.content.pm.PackageManager
import com.dorbevia.launcher.data.ShortcutRepository
import com.dorbevia.launcher.model.ShortcutNode
import kotlin.math.cos
import kotlin.math.sin

object AppResolver {
    suspend fun seedIfEmpty(pm: PackageManager, repo: ShortcutRepository) {
        // Any existing node skips seeding entirely, so repeat calls never duplicate the layout.
        if (repo.getAll().isNotEmpty()) return

        val home = ShortcutNode(label = "home", type = ShortcutNode.TYPE_FOLDER, clusterId = ShortcutNode.ROOT_PARENT, x = 0f, y = 0f)
        repo.save(home)

        // Top-level folders are placed evenly on a circle around the home node.
        val folderNames = listOf("Apps", "Web", "Tools")
        val folders = folderNames.mapIndexed { index, name ->
            val angle = Math.toRadians(-90 + (360.0 * index / folderNames.size))
            val node = ShortcutNode(
                label = name,
                type = ShortcutNode.TYPE_FOLDER,
                clusterId = ShortcutNode.HOME_KEY,
                x = (cos(angle) * 1400f).toFloat(),
                y = (sin(angle) * 1400f).toFloat()
            )
            // Children use this key as their clusterId, so it must match what folderKey produces
            // for the saved folder.
            val id = repo.save(node)
            "folder_$id"
        }

        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val installedApps = pm.queryIntentActivities(intent, 0)
            .sortedBy { it.loadLabel(pm).toString().lowercase() }
            .take(24)

        // Apps are fanned out in a 100 degree arc around their folder.
        installedApps.forEachIndexed { index, resolveInfo ->
            val parentKey = folders[index % folders.size]
            val children = installedApps.indices.filter { it % folders.size == index % folders.size }
            val slot = children.indexOf(index).takeIf { it >= 0 } ?: 0
            // For example, with 24 apps and 3 folders, slotCount is 9. App index 4 goes to folder
            // 1 with baseAngle 30 and slot 1, so fanAngle is 30 - 50 + 100/9, about -8.9 degrees.
            val slotCount = (installedApps.size / folders.size + 1).coerceAtLeast(1)
            val baseAngle = (index % folders.size) * 360f / folders.size - 90f
            val fanAngle = baseAngle - 50f + slot * 100f / slotCount
            val angle = Math.toRadians(fanAngle.toDouble())
            // Re-reads the repository for each app. If no folder matches, the offset is taken from
            // the origin.
            val parent = repo.getAll().firstOrNull { ShortcutNode.folderKey(it) == parentKey }
            repo.save(
                ShortcutNode(
                    label = resolveInfo.loadLabel(pm).toString(),
                    type = ShortcutNode.TYPE_APP,
                    packageName = resolveInfo.activityInfo.packageName,
                    activityName = resolveInfo.activityInfo.name,
                    clusterId = parentKey,
                    x = (parent?.x ?: 0f) + cos(angle).toFloat() * 340f,
                    y = (parent?.y ?: 0f) + sin(angle).toFloat() * 340f
                )
            )
        }

        // Web shortcuts join the second folder, or home if it is missing, and sit at the origin.
        listOf("https://github.com" to "GitHub", "https://drive.google.com" to "Drive").forEach { (url, title) ->
            repo.save(
                ShortcutNode(
                    label = title,
                    type = ShortcutNode.TYPE_WEB,
                    url = url,
                    clusterId = folders.getOrElse(1) { ShortcutNode.HOME_KEY },
                    x = 0f,
                    y = 0f
                )
            )
        }
    }
}
