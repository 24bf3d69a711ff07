/*
 * Stores a launcher's deck items, dock entries and named menus through the database's DAOs, and
 * turns them into Android intents. SharedPreferences holds a JSON copy of the menus, the canvas
 * scale and offset, and the flashlight flag. On first run ensureSeeded fills the tables; the UI
 * then reads them through the query methods. saveMenu rewrites one menu and refreshes the JSON
 * that menusJson returns. launchItem and launchDock dispatch on the stored kind to runTool,
 * openFile or a view intent, and report any exception as false.
 */
package com.dorbevia.launcher

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.dorbevia.launcher.data.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The prefs file "mindmap_state" holds the keys menus_json, canvas_scale, canvas_ox, canvas_oy and
 * flashlight_on.
 */
class LauncherRepository(internal val context: Context) {
    private val db = AppDatabase.get(context)
    internal val prefs = context.getSharedPreferences("mindmap_state", Context.MODE_PRIVATE)

    // Fills deck, dock and menus with defaults; does nothing once the deck has items.
    suspend fun ensureSeeded(): Unit = withContext(Dispatchers.IO) {
        // Only the deck decides whether seeding runs; the dock and each menu are then checked on
        // their own, so an emptied deck re-seeds the deck without duplicating a dock or menu that
        // still has rows.
        if (db.deckDao().all().isNotEmpty()) return@withContext
        val pm = context.packageManager
        // If the package query throws, the app list is empty and seeding still adds the web and
        // tool entries.
        val launchables = try {
            val intent = android.content.Intent(android.content.Intent.ACTION_MAIN, null)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER)
            // The ResolveInfoFlags overload exists from API 33; older devices use the deprecated
            // int-flag form.
            if (Build.VERSION.SDK_INT >= 33) {
                pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(intent, 0)
            }
        } catch (e: Exception) { emptyList<ResolveInfo>() }

        // At most 24 apps are kept, in query order, with sortOrder 0 to 23.
        launchables.take(24).forEachIndexed { i, ri ->
            val pkg = ri.activityInfo.packageName
            // The label falls back to the package name and is cut to 24 characters.
            val label = (ri.loadLabel(pm)?.toString() ?: pkg).take(24)
            db.deckDao().upsert(DeckItemEntity(category = "APPS", title = label, kind = "APP", packageName = pkg, sortOrder = i))
        }

        listOf("https://www.google.com" to "Google", "https://en.wikipedia.org" to "Wikipedia", "https://github.com" to "GitHub", "https://stackoverflow.com" to "StackOverflow").forEachIndexed { i, (url, label) ->
            db.deckDao().upsert(DeckItemEntity(category = "WEB", title = label, kind = "LINK", url = url, sortOrder = i))
        }

        // Tool targets go in the url field, and each string matches a branch in runTool.
        listOf("Flashlight" to "tool:flashlight", "Calculator" to "tool:calculator", "Clock" to "tool:clock", "Camera" to "tool:camera").forEachIndexed { i, (label, target) ->
            db.deckDao().upsert(DeckItemEntity(category = "TOOLS", title = label, kind = "TOOL", url = target, sortOrder = i))
        }

        if (db.dockDao().all().isEmpty()) {
            db.dockDao().upsert(DockEntity(title = "Phone", kind = "TOOL", url = "tool:dial", sortOrder = 0))
            db.dockDao().upsert(DockEntity(title = "Messages", kind = "TOOL", url = "tool:sms", sortOrder = 1))
            db.dockDao().upsert(DockEntity(title = "Browser", kind = "TOOL", url = "tool:browser", sortOrder = 2))
        }

        // Each menu is seeded only while it has no rows. The second argument is the menu name plus
        // the index, such as "Files_0", and sortOrder is the list position.
        mapOf(
            "Files" to listOf("Documents" to "content:documents", "Downloads" to "content:downloads"),
            "Business" to listOf("Invoices" to "https://www.notion.so", "Planner" to "https://www.notion.so"),
            "Web Stack" to listOf("Frontend" to "https://developer.mozilla.org", "Backend" to "https://kotlinlang.org"),
            "AI Agents" to listOf("Researcher" to "agent:researcher", "Writer" to "agent:writer")
        ).forEach { (menu, items) ->
            if (db.menuDao().byMenu(menu).isEmpty()) items.forEachIndexed { i, pair -> db.menuDao().upsert(MenuItemEntity(menu, "${menu}_$i", pair.first, pair.second, i)) }
        }
    }

    /**
     * Rows are matched by the category's name, so it must equal a stored string such as "APPS",
     * "WEB" or "TOOLS".
     */
    suspend fun deckByCategory(cat: Category) = withContext(Dispatchers.IO) { db.deckDao().byCategory(cat.name) }
    suspend fun allDeck() = withContext(Dispatchers.IO) { db.deckDao().all() }
    suspend fun upsertDeck(e: DeckItemEntity) = withContext(Dispatchers.IO) { db.deckDao().upsert(e) }
    suspend fun deleteDeck(id: Long): Unit = withContext(Dispatchers.IO) { db.deckDao().deleteById(id) }
    suspend fun deckById(id: Long) = withContext(Dispatchers.IO) { db.deckDao().byId(id) }

    suspend fun dockAll() = withContext(Dispatchers.IO) { db.dockDao().all() }
    suspend fun upsertDock(e: DockEntity) = withContext(Dispatchers.IO) { db.dockDao().upsert(e) }
    suspend fun deleteDock(id: Long): Unit = withContext(Dispatchers.IO) { db.dockDao().deleteById(id) }

    /**
     * Item order inside each group is whatever the DAO returns; only exportMenusJson sorts by
     * sortOrder.
     */
    suspend fun menus(): Map<String, List<MenuItemEntity>> = withContext(Dispatchers.IO) { db.menuDao().all().groupBy { it.menuName } }

    /**
     * Clears the menu, then reinserts every item under this menu name with sortOrder reset to its
     * list index. Items passed as [B, A] are stored with sortOrder 0 and 1. Returns the refreshed
     * JSON.
     */
    suspend fun saveMenu(menu: String, items: List<MenuItemEntity>): String = withContext(Dispatchers.IO) {
        db.menuDao().clearMenu(menu)
        items.forEachIndexed { i, it -> db.menuDao().upsert(it.copy(menuName = menu, sortOrder = i)) }
        exportMenusJson()
    }

    /**
     * Builds an object keyed by menu name, such as
     * {"Files":[{"title":"Documents","target":"content:documents"}, and so on]}, with each array
     * ordered by sortOrder.
     */
    suspend fun exportMenusJson(): String = withContext(Dispatchers.IO) {
        val all = db.menuDao().all().groupBy { it.menuName }
        val root = JSONObject()
        all.forEach { (menu, items) ->
            val arr = JSONArray()
            items.sortedBy { it.sortOrder }.forEach { arr.put(JSONObject().put("title", it.title).put("target", it.target)) }
            root.put(menu, arr)
        }
        val json = root.toString()
        // apply() writes to disk in the background; the returned string is already current.
        prefs.edit().putString("menus_json", json).apply()
        json
    }

    /**
     * Returns "{}" until a first export has stored the key.
     */
    fun menusJson(): String = prefs.getString("menus_json", "{}") ?: "{}"

    fun saveCanvas(scale: Float, ox: Float, oy: Float) {
        prefs.edit().putFloat("canvas_scale", scale).putFloat("canvas_ox", ox).putFloat("canvas_oy", oy).apply()
    }
    /**
     * With nothing saved, this gives scale 1 and offset (0, 0).
     */
    fun loadCanvas(): Triple<Float, Float, Float> = Triple(prefs.getFloat("canvas_scale", 1f), prefs.getFloat("canvas_ox", 0f), prefs.getFloat("canvas_oy", 0f))

    /**
     * Runs on Main because it starts activities. An unknown kind makes valueOf throw, which the
     * catch turns into false.
     */
    suspend fun launchItem(entity: DeckItemEntity): Boolean = withContext(Dispatchers.Main) {
        try {
            when (ItemKind.valueOf(entity.kind)) {
                ItemKind.APP -> {
                    val pkg = entity.packageName ?: return@withContext false
                    // If the package has no launch intent, a MAIN/LAUNCHER intent limited to that
                    // package is tried instead.
                    val launch = context.packageManager.getLaunchIntentForPackage(pkg) ?: android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_LAUNCHER).setPackage(pkg)
                    // NEW_TASK is needed because the stored Context need not be an Activity.
                    launch.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(launch)
                    true
                }
                ItemKind.LINK -> {
                    val url = entity.url ?: return@withContext false
                    context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                    true
                }
                ItemKind.FILE_URI -> openFile(entity.fileUri ?: return@withContext false, entity.title)
                ItemKind.TOOL -> {
                    val target = entity.url ?: return@withContext false
                    runTool(target)
                }
                // Folders and widgets are not started here, so the caller gets false.
                ItemKind.FOLDER -> false
                ItemKind.WIDGET -> false
            }
        } catch (e: Exception) { false }
    }

    private fun openFile(u: String, title: String): Boolean {
        // Read permission is granted on the URI, and the chooser uses the item title as its
        // heading.
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(u)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(android.content.Intent.createChooser(intent, title))
        return true
    }

    /**
     * Dispatches on a fixed target string. Any other target starting with "http" is opened as a
     * URL, and everything else returns false.
     */
    suspend fun runTool(target: String): Boolean = withContext(Dispatchers.Main) {
        try {
            when (target) {
                "tool:clock" -> { context.startActivity(android.content.Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)); true }
                "tool:dial" -> { context.startActivity(android.content.Intent(android.content.Intent.ACTION_DIAL).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)); true }
                "tool:sms" -> { context.startActivity(android.content.Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:")).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)); true }
                "tool:browser" -> { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.google.com")).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)); true }
                "tool:camera" -> { context.startActivity(android.content.Intent(MediaStore.ACTION_IMAGE_CAPTURE).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)); true }
                "tool:calculator" -> {
                    // An explicit component for one calculator package; if it cannot be started,
                    // the catch falls back to a web search.
                    val intent = android.content.Intent().setClassName("com.android.calculator2", "com.android.calculator2.Calculator").addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    try { context.startActivity(intent) } catch (_: Exception) { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=calculator")).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    true
                }
                "tool:flashlight" -> {
                    val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                    // Uses the first listed camera; a device with no cameras returns false.
                    val camId = cm.cameraIdList.firstOrNull() ?: return@withContext false
                    // On or off comes from the stored flag, not from the torch itself. The flag is
                    // flipped only after setTorchMode returns, so a throw leaves it unchanged and
                    // yields false.
                    val state = prefs.getBoolean("flashlight_on", false)
                    cm.setTorchMode(camId, !state)
                    prefs.edit().putBoolean("flashlight_on", !state).apply()
                    true
                }
                else -> {
                    // The "http" prefix also matches "https" URLs.
                    if (target.startsWith("http")) {
                        context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(target)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                        true
                    } else false
                }
            }
        } catch (e: Exception) { false }
    }

    /**
     * Unlike launchItem, an APP entry without a launch intent returns false and has no fallback.
     * FOLDER and WIDGET fall to the else branch and return false.
     */
    suspend fun launchDock(d: DockEntity): Boolean = withContext(Dispatchers.Main) {
        try {
            when (ItemKind.valueOf(d.kind)) {
                ItemKind.APP -> {
                    val pkg = d.packageName ?: return@withContext false
                    val intent = context.packageManager.getLaunchIntentForPackage(pkg) ?: return@withContext false
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    true
                }
                // runTool switches to Main again and catches its own errors, so its Boolean passes
                // straight through.
                ItemKind.TOOL -> runTool(d.url ?: return@withContext false)
                ItemKind.FILE_URI -> openFile(d.fileUri ?: return@withContext false, d.title)
                ItemKind.LINK -> {
                    val url = d.url ?: return@withContext false
                    context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                    true
                }
                else -> false
            }
        } catch (e: Exception) { false }
    }
}
