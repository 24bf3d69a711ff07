/*
 * Runs the launcher's home screen: a zoomable canvas of category orbs drawn by CommandDeckView, a
 * dock row of pinned buttons and a strip of hosted app widgets. Deck and dock data come from
 * LauncherRepository inside lifecycleScope coroutines, and the deck and dock render steps read
 * from it and then post view changes with runOnUiThread. Long-presses record their target in the
 * sheet fields before PropertiesSheet opens, and sheetAction later dispatches on the chosen label
 * using that saved target. Widgets pass through allocate, pick, bind and optional configure
 * launchers, with pendingWidgetId holding the id in flight and accepted ids saved as a comma list
 * in shared preferences. A first-run dialog requests permissions, then guides the user to the
 * overlay setting that the bubble service needs.
 */
package com.dorbevia.launcher

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

/**
 * As the CommandDeckView listener, it receives the canvas's taps, long-presses and transform
 * changes; sheetAction dispatches on the same labels that the long-press handlers pass to
 * PropertiesSheet.
 */
class MainActivity : AppCompatActivity(), CommandDeckView.Listener {
    private lateinit var deckView: CommandDeckView
    private lateinit var dockCtn: LinearLayout
    private lateinit var widgetCtn: LinearLayout
    internal lateinit var repo: LauncherRepository
    /**
     * Created on first use, so it is ready when onCreate calls loadWidgetIds; it holds the widget
     * ids and the first-launch flag.
     */
    private val prefs by lazy { getSharedPreferences("mindmap_state", MODE_PRIVATE) }

    private lateinit var host: AppWidgetHost
    private lateinit var widgetManager: AppWidgetManager
    /**
     * Ids shown in widgetCtn, in display order, loaded from and saved to the widget_ids
     * preference.
     */
    private var widgetIds = mutableListOf<Int>()
    /**
     * Id allocated for a widget pick or configuration still in progress; -1 means none, and the
     * result launchers free it when the flow is cancelled.
     */
    private var pendingWidgetId: Int = -1

    /**
     * Target of the open properties sheet, either a deck item id or a dock id; each long-press
     * handler sets one and clears the other, so Info and Delete know which kind they act on.
     */
    private var sheetItemId: Long? = null
    private var sheetDockId: Long? = null
    /**
     * Category used by add actions from the sheet, taken from the pressed item or from the
     * quadrant of an empty-canvas press.
     */
    internal var sheetCategory: Category = Category.APPS
    private var sheetWorldX: Float = 0f

    private var sheetWorldY: Float = 0f

    /** Orb the next picked file is added to (set by Add file). */
    internal var pendingFileCategory: Category = Category.FILES

    /**
     * Deck item whose icon the next pickImage result replaces; Change icon sets it before the
     * picker opens.
     */
    private var pendingIconItemId: Long? = null
    /**
     * Uptime in ms of the last canvas save, read by the throttle in onTransformChanged.
     */
    private var lastCanvasSaveMs = 0L

    /**
     * Flashlight entry whose launch waits on the camera permission answer; the callback above
     * clears both fields once that answer arrives.
     */
    internal var pendingFlashlightDeck: DeckItemEntity? = null
    internal var pendingFlashlightDock: DockEntity? = null

    internal val cameraPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) lifecycleScope.launch { onCameraPermissionResult() } else Toast.makeText(this, "Camera permission needed for flashlight.", Toast.LENGTH_LONG).show()
        pendingFlashlightDeck = null
        pendingFlashlightDock = null
    }
    internal fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /** Run a dock launch; prompts for camera permission before flashlight. */
    internal suspend fun tryLaunchDock(d: DockEntity): Boolean {
        // Without camera permission the dock entry is parked and the request shown; returning true
        // means the tap was handled, not that the flashlight is on.
        if (d.url == "tool:flashlight" && !hasCameraPermission()) {
            pendingFlashlightDock = d
            cameraPermLauncher.launch(android.Manifest.permission.CAMERA)
            return true
        }
        // The browse tool opens the system document picker instead of going through the
        // repository.
        if (d.url == "tool:browse") { browsePicker.launch(arrayOf("*/*")); return true }
        val ok = repo.launchDock(d)
        // launchDock suspends, so the failure toast is posted to the UI thread.
        if (!ok) runOnUiThread { Toast.makeText(this, "Cannot open ${d.title}", Toast.LENGTH_SHORT).show() }
        return ok
    }

    /**
     * Whatever the user grants, the first-run flow moves on to the overlay guide.
     */
    private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        guideOverlayIfNeeded()
    }

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val id = pendingIconItemId ?: return@registerForActivityResult
        // A cancelled pick gives null and changes nothing; pendingIconItemId is simply overwritten
        // by the next Change icon.
        if (uri != null) lifecycleScope.launch { updateDeckIcon(uri, id) }
    }

    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        try {
            // Persisting read access keeps the uri usable after restarts; providers that offer no
            // persistable grant throw here, and the file is still added with the temporary grant.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: Exception) {}
        lifecycleScope.launch { addPickedFile(uri) }
    }

    /** Ad-hoc browse any file on the device. */
    internal val browsePicker: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        try {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: Exception) {}
        val name = FileHelper.displayName(this, uri) // Ask whether to save to Files orb or just open once.
        // The positive button stores the pick through addFileDeckItem; the negative one opens it
        // once with ACTION_VIEW, forwarding the read grant, and does nothing if no app can view
        // it.
        android.app.AlertDialog.Builder(this).setTitle(
            "Picked: $name"
        ).setMessage(
            uri.toString()
        ).setPositiveButton(
            "Save to Files orb"
        ) { d, _ ->
            lifecycleScope.launch { addFileDeckItem(name, uri) }
            d.dismiss()
        }.setNegativeButton(
            "Open now"
        ) { d, _ ->
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (_: Exception) {}
            d.dismiss()
        }.show()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashReporter.install(applicationContext)
        setContentView(R.layout.activity_main)
        // repo must exist before loadCanvas below and before any coroutine or listener callback
        // uses it.
        repo = LauncherRepository(this)
        deckView = findViewById(R.id.deckView)
        dockCtn = findViewById(R.id.dockCtn)
        widgetCtn = findViewById(R.id.widgetCtn)
        // Set after the views are found and repo exists, since callbacks from deckView use both.
        deckView.listener = this

        // Widget host
        widgetManager = AppWidgetManager.getInstance(this)
        // The same host id is used on every launch so the ids saved in prefs stay bound to this
        // host.
        host = AppWidgetHost(this, 1024)
        host.startListening()
        loadWidgetIds()

        findViewById<MaterialButton>(R.id.dashBtn).setOnClickListener {
            startActivity(Intent(this, DashboardActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.addWidgetBtn).setOnClickListener { pickWidget() }

        // restore canvas transform from previous session
        val t = repo.loadCanvas()
        // loadCanvas returns (scale, ox, oy), the same order saveCanvas writes.
        deckView.setTransform(t.first, t.second, t.third)

        // Seeding runs before the first refresh so a new install shows its default items and the
        // browse tool at once; the dock and widgets render after the deck.
        lifecycleScope.launch {
            repo.ensureSeeded()
            ensureFilesBrowseSeeded()
            refreshDeck()
            renderDock()
            renderWidgets()
        }
        // Runs right away on the UI thread while the coroutine above is still loading data.
        firstLaunchFlow()
        CrashReporter.showIfNeeded(this)
    }

    /**
     * The widget host listens only while the activity is started; onStart also retries the bubble,
     * for example after the user returns from the overlay settings screen.
     */
    override fun onStart() { super.onStart(); try { host.startListening() } catch (_: Exception) {}; maybeStartBubble() }
    override fun onStop() {
        try { host.stopListening() } catch (_: Exception) {}
        // The throttle in onTransformChanged can drop the last reports, so the transform on
        // screen is saved as the user leaves.
        repo.saveCanvas(deckView.worldScale, deckView.worldOx, deckView.worldOy)
        super.onStop()
    }

    /**
     * Adds the Browse device files tool to the FILES orb once; the check for tool:browse keeps
     * repeated launches from adding duplicates.
     */
    private suspend fun ensureFilesBrowseSeeded() {
        val files = repo.deckByCategory(Category.FILES)
        if (files.none { it.url == "tool:browse" }) {
            repo.upsertDeck(
                DeckItemEntity(0L, "FILES", "Browse device files", "TOOL", null, "tool:browse", null, null, -1)
            )
        }
    }
    /**
     * Only top-level items (parentId null) go to the orbs, while items inside folders are listed
     * by showFolder; the four queries run one after another before a single setItems call.
     */
    internal suspend fun refreshDeck() {
        val map = mapOf(
            Category.APPS to repo.deckByCategory(Category.APPS).filter { it.parentId == null },
            Category.WEB to repo.deckByCategory(Category.WEB).filter { it.parentId == null },
            Category.TOOLS to repo.deckByCategory(Category.TOOLS).filter { it.parentId == null },
            Category.FILES to repo.deckByCategory(Category.FILES).filter { it.parentId == null })
        runOnUiThread { deckView.setItems(map) }
    }

    // ── Ring events ──
    override fun onOrbTap(category: Category) { }

    /**
     * tapItem is suspend, so the tap is handed to a coroutine.
     */
    override fun onItemTap(category: Category, item: DeckItemEntity) {
        lifecycleScope.launch { tapItem(item) }
    }

    override fun onItemLongPress(category: Category, item: DeckItemEntity) {
        // Records the target before the sheet opens; sheetAction reads these fields when the user
        // picks a label.
        sheetItemId = item.id; sheetCategory = category; sheetDockId = null
        val actions = mutableListOf("Rename", "Change icon", "Revert icon", "Pin to dock", "Info", "Delete")
        // Folders get two extra actions at the front; inserting at 0 twice leaves Add app here
        // first and Add link here second.
        if (item.kind == "FOLDER") { actions.add(0, "Add link here"); actions.add(0, "Add app here") }
        PropertiesSheet.newInstance(item.title, actions).show(supportFragmentManager, "props")
    }

    override fun onEmptyLongPress(worldX: Float, worldY: Float) {
        sheetItemId = null; sheetDockId = null
        sheetWorldX = worldX; sheetWorldY = worldY
        // The pressed quadrant decides which orb the add actions fill.
        sheetCategory = nearestCategory(worldX, worldY)
        PropertiesSheet.newInstance(
            "Canvas (${sheetCategory.name})",
            listOf("Add folder", "Add app", "Add link", "Add file", "Browse device files", "Auto-arrange", "Open dashboard")
        ).show(supportFragmentManager, "props")
    }

    override fun onAiTap() { startActivity(Intent(this, DashboardActivity::class.java)) }

    override fun onTransformChanged(scale: Float, ox: Float, oy: Float) {
        // persist canvas state (throttled to avoid hammering prefs)
        val now = android.os.SystemClock.uptimeMillis()
        // Saves at most once per 300 ms. With gesture updates every 16 ms, about 1 in 19 updates
        // is written; onStop saves the final transform.
        if (now - lastCanvasSaveMs < 300) return
        lastCanvasSaveMs = now
        repo.saveCanvas(scale, ox, oy)
    }

    // Quadrant of the canvas around the centre, split at y = 80
    private fun nearestCategory(wx: Float, wy: Float): Category = when {
        // Examples: (-50, 20) gives APPS, (30, 20) WEB, (-50, 200) TOOLS and (30, 200) FILES; a
        // point on x = 0 counts as the right side and one on y = 80 as the lower half.
        wx < 0f && wy < 80f -> Category.APPS
        wx >= 0f && wy < 80f -> Category.WEB
        wx < 0f -> Category.TOOLS
        else -> Category.FILES
    }

    // ── Folder browse from the deck ──
    internal suspend fun showFolder(folder: DeckItemEntity) {
        // Children are found by scanning all deck items for this folder's id as parentId.
        val kids = repo.allDeck().filter { it.parentId == folder.id }
        runOnUiThread {
            val names = kids.map { it.title }.toTypedArray()
            // An empty folder gets a toast instead of a dialog with no rows.
            if (names.isEmpty()) { Toast.makeText(this, "${folder.title} is empty. Long-press to add items.", Toast.LENGTH_LONG).show(); return@runOnUiThread }
            // which indexes names, built from kids in the same order, so openOrLaunch gets the
            // matching item.
            android.app.AlertDialog.Builder(this).setTitle(folder.title).setItems(names) { _, which ->
                lifecycleScope.launch { openOrLaunch(kids, which) }
            }.setPositiveButton("Close", null).show()
        }
    }

    // ── Properties ──
    fun sheetAction(action: String, args: Bundle?) {
        // Labels must match the strings given to PropertiesSheet.newInstance exactly, and an
        // unknown label does nothing. Actions that start a coroutine copy sheetItemId or
        // sheetDockId into locals first. Auto-arrange resets to scale 1 at origin 0, 0 and saves
        // that at once, bypassing the throttle.
        when (action) {
            "Rename" -> dialogRename()
            "Pin to dock" -> sheetItemId?.let { lifecycleScope.launch { pinToDock(it) } }
            "Change icon" -> sheetItemId?.let { pendingIconItemId = it; pickImage.launch("image/*") }
            "Revert icon" -> sheetItemId?.let { lifecycleScope.launch { revertIcon(it) } }
            "Add link" -> dialogAddLink(sheetCategory, null)
            "Add link here" -> { val id = sheetItemId; lifecycleScope.launch { dialogAddLink(sheetCategory, id) } }
            "Add app" -> dialogAddApp(sheetCategory, null)
            "Add app here" -> { val id = sheetItemId; lifecycleScope.launch { dialogAddApp(sheetCategory, id) } }
            "Add folder" -> dialogAddFolder(null)
            "Add file" -> { pendingFileCategory = sheetCategory; pickFile.launch(arrayOf("*/*")) }
            "Browse device files" -> browsePicker.launch(arrayOf("*/*"))
            "Info" -> dialogInfo()
            "Delete" -> { val id = sheetItemId; val dockId = sheetDockId; lifecycleScope.launch { deleteFromSheet(id, dockId) } }
            "Remove from dock" -> sheetDockId?.let { lifecycleScope.launch { repo.deleteDock(it); renderDock() } }
            "Auto-arrange" -> { deckView.resetOrbs(); deckView.collapseAll(); deckView.setTransform(1f, 0f, 0f); repo.saveCanvas(1f,0f,0f); Toast.makeText(this, "Canvas arranged.", Toast.LENGTH_SHORT).show() }
            "Open dashboard" -> startActivity(Intent(this, DashboardActivity::class.java))
        }
    }

    private suspend fun revertIcon(id: Long) {
        // A missing item ends quietly; otherwise the stored image is deleted and the row saved
        // without a path.
        val e = repo.deckById(id) ?: return
        IconStore.delete(e.customIconPath)
        repo.upsertDeck(e.copy(customIconPath = null))
        runOnUiThread { Toast.makeText(this, "Icon reverted.", Toast.LENGTH_SHORT).show() }
    }

    private suspend fun pinToDock(id: Long) {
        val e = repo.deckById(id) ?: return
        // Copies the launch fields from the deck item; deckItemId keeps the link that
        // resolveDockIcon uses to find a custom icon.
        repo.upsertDock(DockEntity(title = e.title, kind = e.kind, packageName = e.packageName, url = e.url, fileUri = e.fileUri, deckItemId = e.id, sortOrder = 999))
        renderDock()
        runOnUiThread { Toast.makeText(this, "Pinned to dock.", Toast.LENGTH_SHORT).show() }
    }

    private fun dialogRename() {
        // Does nothing unless the sheet was opened on a deck item.
        val id = sheetItemId ?: return
        val input = EditText(this).apply { hint = "Name" }
        android.app.AlertDialog.Builder(this).setTitle("Rename").setView(input).setPositiveButton("Save") { d, _ ->
            val name = input.text.toString().trim().ifEmpty { return@setPositiveButton }
            // A blank name returns from the listener above, so the item keeps its title.
            lifecycleScope.launch { renameDeck(id, name) }
            d.dismiss()
        }.setNegativeButton("Cancel", null).show()
    }

    private fun dialogInfo() {
        // Both ids are copied so showItemInfo can show a dock entry or a deck item, whichever the
        // sheet was opened on.
        val itemId = sheetItemId; val dockId = sheetDockId
        lifecycleScope.launch { showItemInfo(dockId, itemId) }
    }

    private fun dialogAddFolder(parentId: Long?) {
        val input = EditText(this).apply { hint = "Folder name" }
        android.app.AlertDialog.Builder(this).setTitle("New folder in ${sheetCategory.name}").setView(input)
            .setPositiveButton("Create") { d, _ ->
                val name = input.text.toString().trim().ifEmpty { "Folder" }
                // Blank input falls back to the name Folder.
                lifecycleScope.launch { addFolderDeckItem(name, parentId) }
                d.dismiss()
            }.setNegativeButton("Cancel", null).show()
    }

    internal fun dialogAddLink(cat: Category, parentId: Long?) {
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val titleIn = EditText(this).apply { hint = "Title" }
        val urlIn = EditText(this).apply { hint = "https://…" }
        layout.addView(titleIn); layout.addView(urlIn)
        android.app.AlertDialog.Builder(this).setTitle("New link").setView(layout)
            .setPositiveButton("Add") { d, _ ->
                val u = urlIn.text.toString().trim().ifEmpty { return@setPositiveButton }
                val url = if (u.startsWith("http")) u else "https://$u"
                val title = titleIn.text.toString().trim().ifEmpty { url.take(20) }
                lifecycleScope.launch { addLinkDeckItem(cat, title, url, parentId) }
                d.dismiss()
            }.setNegativeButton("Cancel", null).show()
    }

    internal fun dialogAddApp(cat: Category, parentId: Long?) {
        lifecycleScope.launch {
            val pm = packageManager
            // Matches every activity listed in a launcher's app drawer.
            val intent = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)
            val list = try {
                // API 33 added the ResolveInfoFlags overload, and older versions use the int form;
                // a failing query yields an empty list and the dialog then has no rows.
                if (android.os.Build.VERSION.SDK_INT >= 33)
                    pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0L))
                else @Suppress("DEPRECATION") pm.queryIntentActivities(intent, 0)
            } catch (_: Exception) { emptyList<ResolveInfo>() }.sortedBy { it.loadLabel(pm)?.toString() }
            // names follows the sorted list's order, so which in the click listener indexes list
            // directly; a missing label falls back to the package name.
            val names = list.map { it.loadLabel(pm)?.toString() ?: it.activityInfo.packageName }.toTypedArray()
            runOnUiThread {
                android.app.AlertDialog.Builder(this@MainActivity).setTitle("Add app to ${cat.name}")
                    .setItems(names) { _, which ->
                        lifecycleScope.launch { addAppDeckItem(cat, list[which], pm, parentId) }
                    }.setNegativeButton("Cancel", null).show()
            }
        }
    }

    // ── Dock ──
    private suspend fun resolveDockIcon(d: DockEntity): android.graphics.drawable.Drawable? {
        try {
            // A dock entry pinned from a deck item first tries that item's custom icon.
            val custom = d.deckItemId?.let { IconStore.load(repo.deckById(it)?.customIconPath) }
            if (custom != null) return android.graphics.drawable.BitmapDrawable(resources, custom)
        } catch (_: Exception) { return null }
        return try {
            // Otherwise only APP entries with a package get the installed app's icon; other kinds
            // get none.
            if (d.kind == "APP" && d.packageName != null) packageManager.getApplicationIcon(d.packageName) else null
        } catch (_: Exception) { null }
    }

    internal suspend fun renderDock() {
        val items = repo.dockAll()
        // Icons are resolved here in the coroutine because resolveDockIcon suspends and cannot run
        // inside the runOnUiThread block.
        val icons = items.associate { it.id to resolveDockIcon(it) }
        runOnUiThread {
            // The row is rebuilt from scratch on each call, so it always mirrors dockAll.
            dockCtn.removeAllViews()
            items.forEach { d ->
                val b = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle)
                // Labels are cut to 10 characters.
                b.text = d.title.take(10)
                icons[d.id]?.let {
                    b.icon = it
                    // 40 dp in pixels, for example 110 px at density 2.75.
                    b.iconSize = (40 * resources.displayMetrics.density).toInt()
                    b.iconGravity = com.google.android.material.button.MaterialButton.ICON_GRAVITY_TEXT_START
                }

                b.setOnClickListener { lifecycleScope.launch { tryLaunchDock(d) } }
                b.setOnLongClickListener {
                    // Clearing sheetItemId makes Info in sheetAction show this dock entry.
                    sheetDockId = d.id; sheetItemId = null
                    PropertiesSheet.newInstance(d.title, listOf("Remove from dock", "Info"))
                        .show(supportFragmentManager, "dock")
                    true
                }
                dockCtn.addView(b)
            }
        }
    }

    // ── Widgets ──
    private fun loadWidgetIds() {
        // Stored as a comma list; an empty value splits to one blank part that toIntOrNull drops,
        // and "12, 7,x" gives [12, 7].
        widgetIds = (prefs.getString("widget_ids", "") ?: "")
            .split(",").mapNotNull { it.trim().toIntOrNull() }.toMutableList()
    }
    private fun saveWidgetIds() =
        prefs.edit().putString("widget_ids", widgetIds.joinToString(",")).apply()

    private val widgetPickLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val id = res.data?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) ?: -1
        // On a successful pick, the returned id is bound here, or through the system bind screen
        // when binding is not yet allowed.
        if (res.resultCode == RESULT_OK && id != -1) {
            // Bind after pick
            pendingWidgetId = -1
            // A provider that no longer resolves has its id freed.
            val info = widgetManager.getAppWidgetInfo(id) ?: run {
                host.deleteAppWidgetId(id); return@registerForActivityResult
            }
            val allowed = widgetManager.bindAppWidgetIdIfAllowed(id, info.provider)
            if (!allowed) {
                val bindIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                }
                widgetBindLauncher.launch(bindIntent)
            } else configureOrAddWidget(id)
        } else {
            // A cancelled or failed pick frees the id that pickWidget allocated.
            if (pendingWidgetId != -1) {
                try { host.deleteAppWidgetId(pendingWidgetId) } catch (_: Exception) {}
                pendingWidgetId = -1
            }
        }
    }

    private val widgetBindLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val id = res.data?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) ?: -1
        // Only an OK result with an id continues; a refused bind frees the id.
        if (id != -1 && res.resultCode == RESULT_OK) configureOrAddWidget(id) else if (id != -1) {
            try { host.deleteAppWidgetId(id) } catch (_: Exception) {}
        }
    }

    /** A provider with a configuration activity is configured first; the widget is shown once that returns OK. */
    private fun configureOrAddWidget(id: Int) {
        // With no configure activity the widget is added at once.
        val configure = widgetManager.getAppWidgetInfo(id)?.configure ?: return addWidgetView(id)
        // Held so widgetConfigLauncher can still add or free it if the result carries no id.
        pendingWidgetId = id
        widgetConfigLauncher.launch(Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(configure)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
    }

    private val widgetConfigLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        // The id comes back in the result, or else is the one sent. A cancelled configuration
        // frees it, as a refused bind does.
        val id = res.data?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidgetId) ?: pendingWidgetId
        pendingWidgetId = -1
        if (res.resultCode == RESULT_OK && id != -1) addWidgetView(id) else try { host.deleteAppWidgetId(id) } catch (_: Exception) {}
    }

    private fun pickWidget() {
        // A fresh id is allocated before the picker opens, since the pick intent must carry it.
        val id = host.allocateAppWidgetId()
        pendingWidgetId = id
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_PICK).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        }
        // If no activity handles the pick intent, the id is freed at once.
        try { widgetPickLauncher.launch(intent) } catch (_: Exception) {
            host.deleteAppWidgetId(id); Toast.makeText(this, "No widgets available.", Toast.LENGTH_SHORT).show()
        }
    }

    private suspend fun renderWidgets() {
        // Rebuilds the strip on the UI thread from widgetIds; ids whose provider is gone are
        // skipped but stay in the list, and a view that fails to build is skipped.
        runOnUiThread {
            widgetCtn.removeAllViews()
            widgetIds.toList().forEach { id ->
                try {
                    val info = widgetManager.getAppWidgetInfo(id) ?: return@forEach
                    val v = host.createView(this, id, info)
                    // Each widget gets a fixed 260 x 140 dp cell with 8 dp side and 4 dp vertical
                    // margins; at density 2 that is 520 x 280 px.
                    val lp = LinearLayout.LayoutParams(
                        (260 * resources.displayMetrics.density).toInt(),
                        (140 * resources.displayMetrics.density).toInt()
                    ).apply { setMargins((8 * resources.displayMetrics.density).toInt(), (4 * resources.displayMetrics.density).toInt(), (8 * resources.displayMetrics.density).toInt(), (4 * resources.displayMetrics.density).toInt()) }
                    v.layoutParams = lp
                    v.setOnLongClickListener {
                        android.app.AlertDialog.Builder(this).setTitle("Remove widget?")
                            .setPositiveButton("Remove") { d, _ ->
                                host.deleteAppWidgetId(id); widgetIds.remove(id); saveWidgetIds()
                                // Remove frees the id, drops it from the saved list and removes
                                // only this view, with no full re-render.
                                widgetCtn.removeView(v); d.dismiss()
                            }.setNegativeButton("Keep", null).show()
                        true
                    }
                    widgetCtn.addView(v)
                } catch (_: Exception) {}
            }
        }
    }

    private fun addWidgetView(id: Int) {
        // An id already present only triggers a re-render, so no duplicates enter the saved list.
        if (id !in widgetIds) { widgetIds.add(id); saveWidgetIds() }
        lifecycleScope.launch { renderWidgets() }
    }

    // ── First launch ──
    private fun firstLaunchFlow() {
        // After the first run the permission flow is skipped; onStart starts the bubble.
        if (prefs.getBoolean("first_launch_done", false)) return
        // The dialog cannot be cancelled, so the permission step follows it.
        android.app.AlertDialog.Builder(this).setTitle("MindMap Launcher")
            .setMessage("This launcher replaces your home screen. Next you will see system permission dialogs for Notifications and Photos, then a guide to enable the dashboard bubble overlay. You can change these later in Settings.")
            .setPositiveButton("Continue") { d, _ -> d.dismiss()
                val perms = mutableListOf<String>()
                // API 33 splits notification and image access into separate permissions; older
                // versions ask for READ_EXTERNAL_STORAGE.
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    perms += android.Manifest.permission.POST_NOTIFICATIONS
                    perms += android.Manifest.permission.READ_MEDIA_IMAGES
                } else perms += android.Manifest.permission.READ_EXTERNAL_STORAGE
                if (perms.isNotEmpty()) permLauncher.launch(perms.toTypedArray())
                else guideOverlayIfNeeded()
            }.setCancelable(false).show()
    }

    private fun guideOverlayIfNeeded() {
        // first_launch_done is written when the dialog is dismissed, through either Open settings
        // or Skip, so the guide appears once; maybeStartBubble then does nothing if overlays are
        // still off, and onStart retries when the user comes back.
        if (!Settings.canDrawOverlays(this)) {
            android.app.AlertDialog.Builder(this).setTitle("Enable dashboard bubble")
                .setMessage("To show the floating AI bubble over other apps, enable 'Display over other apps' on the next screen.")
                .setPositiveButton("Open settings") { d, _ ->
                    try {
                        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                    } catch (_: Exception) {}
                    d.dismiss()
                }.setNegativeButton("Skip", null).setOnDismissListener {
                    prefs.edit().putBoolean("first_launch_done", true).apply(); maybeStartBubble()
                }.show()
        } else { prefs.edit().putBoolean("first_launch_done", true).apply(); maybeStartBubble() }
    }

    private fun maybeStartBubble() {
        // The bubble service starts only when overlays are allowed, and a failure to start is
        // ignored.
        if (Settings.canDrawOverlays(this)) {
            try { startService(Intent(this, DashboardBubbleService::class.java)) } catch (_: Exception) {}
        }
    }
}
