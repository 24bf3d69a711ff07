package com.dorbevia.launcher

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.CancellationSignal
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import androidx.appcompat.app.AlertDialog
import com.dorbevia.launcher.ai.LocalWeightsManager
import com.dorbevia.launcher.bridge.IntentBridge
import com.dorbevia.launcher.data.ShortcutRepository
import com.dorbevia.launcher.model.Capability
import com.dorbevia.launcher.model.PermissionDecision
import com.dorbevia.launcher.model.ShortcutNode
import com.dorbevia.launcher.overlay.MenuStore
import com.dorbevia.launcher.permissions.PermissionBroker
import com.dorbevia.launcher.ui.PropertiesSheet as NodeSheet
import com.dorbevia.launcher.util.AppResolver
import com.dorbevia.launcher.util.DockManager
import com.dorbevia.launcher.util.IconPickerHelper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryCallsTest : AppTest() {

    private fun installed(pkg: String) = shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = pkg })

    @Test fun theShortcutStoreSavesUpdatesDeletesAndObserves() {
        val repo = ShortcutRepository(app)
        val id = io { repo.save(ShortcutNode(label = "Maps", url = "https://maps.example.org", type = ShortcutNode.TYPE_WEB)) }
        io { repo.update(repo.getAll().single().copy(label = "Map")) }
        assertEquals(listOf(id to "Map"), io { repo.observeAll.first() }.map { it.id to it.label })
        io { repo.delete(repo.getAll().single()) }
        assertTrue(io { repo.getAll() }.isEmpty())
    }

    @Test fun appResolverSeedsHomeFoldersAppsAndLinksOnce() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for (n in listOf("Calendar", "Camera", "Clock", "Maps", "Notes", "Weather")) shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            nonLocalizedLabel = n; activityInfo = ActivityInfo().apply { packageName = "org.example.$n"; name = "Main" }
        })
        val repo = ShortcutRepository(app)
        io { AppResolver.seedIfEmpty(app.packageManager, repo) }
        val all = io { repo.getAll() }
        io { AppResolver.seedIfEmpty(app.packageManager, repo) }
        assertEquals(all.size, io { repo.getAll() }.size)
        val folders = all.filter { it.clusterId == "home" }
        assertEquals(listOf("Apps", "Web", "Tools"), folders.map { it.label })
        val apps = all.filter { it.type == "APP" }
        assertEquals(7, apps.size)
        assertEquals(folders.map { ShortcutNode.folderKey(it) }.toSet(), apps.map { it.clusterId }.toSet())
        for (n in apps) folders.single { ShortcutNode.folderKey(it) == n.clusterId }.let { assertEquals(340f, hypot(n.x - it.x, n.y - it.y), 0.5f) }
        assertEquals(apps.size, apps.map { it.x to it.y }.toSet().size) // each app on a spot of its own
        assertEquals(setOf(ShortcutNode.folderKey(folders[1])), all.filter { it.type == "WEB" }.map { it.clusterId }.toSet())
    }

    @Test fun theDockGetsItsDefaultsOnceAndLaunches() {
        val repo = ShortcutRepository(app)
        io { DockManager.ensureDefaults(app.packageManager, repo) }
        io { DockManager.ensureDefaults(app.packageManager, repo) }
        val dock = DockManager.dockNodes(io { repo.getAll() })
        assertEquals(listOf("Phone", "Messages", "Browser"), dock.map { it.label })
        assertNull(DockManager.launch(app, dock[0]))
        assertEquals(Uri.parse("tel:"), shadowOf(app).nextStartedActivity.data)
        assertEquals("App not installed", DockManager.launch(app, ShortcutNode(label = "X", packageName = "org.example.none")))
        assertEquals("Nothing to open", DockManager.launch(app, ShortcutNode(label = "Y", type = "WEB")))

        closeDatabase(); installed("org.mozilla.firefox")
        val fresh = ShortcutRepository(app)
        io { dock.forEach { fresh.delete(it) }; DockManager.ensureDefaults(app.packageManager, fresh) }
        assertEquals("org.mozilla.firefox", DockManager.dockNodes(io { fresh.getAll() }).last().packageName)
    }

    @Test fun aGalleryImageBecomesA256PixelIcon() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val src = Uri.parse("content://org.example.images/7")
        shadowOf(app.contentResolver).registerInputStream(src, ByteArrayInputStream(png))
        val saved = io { IconPickerHelper.importGalleryImage(app, src, 7L) }
        assertTrue(saved.startsWith("file://"))
        val icon = io { IconPickerHelper.loadIconBitmap(app, saved) }!!
        assertEquals(256 to 256, icon.width to icon.height)
        assertNull(io { IconPickerHelper.loadIconBitmap(app, null) })
    }

    @Test fun thePropertiesMenusMapTheChosenRowToItsAction() {
        val d = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        fun choose(row: Int) { (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, row, 0) }; settle() }
        val chosen = mutableListOf<Any>()
        val folder = ShortcutNode(label = "Work", type = "FOLDER", url = "https://work.example.org", clusterId = "dock")
        NodeSheet.showForNode(d, folder) { chosen += it }; choose(8)
        NodeSheet.showForNode(d, folder) { chosen += it }; choose(9)
        NodeSheet.showForNode(d, folder) { chosen += it }; choose(12)
        NodeSheet.showForNode(d, ShortcutNode(label = "App")) { chosen += it }; choose(9)
        NodeSheet.showForVoid(d) { chosen += it }; choose(5)
        assertEquals(listOf(NodeSheet.NodeAction.ADD_TO_DOCK, NodeSheet.NodeAction.OPEN_TARGET, NodeSheet.NodeAction.DELETE,
            NodeSheet.NodeAction.ARRANGE, NodeSheet.VoidAction.ARRANGE), chosen)
    }

    @Test fun theBrokerPersistsOnlyAllowAlways() {
        val d = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val broker = PermissionBroker(d)
        fun ask(cap: Capability, button: Int?): Boolean {
            val answer = CoroutineScope(Dispatchers.Main).async { broker.request(d, cap, "test") }
            settle()
            if (button != null) { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick(); settle() }
            return answer.getCompleted()
        }
        assertTrue(ask(Capability.NETWORK, AlertDialog.BUTTON_NEUTRAL))
        assertEquals(PermissionDecision.DENIED, broker.storedDecision(Capability.NETWORK))
        assertFalse(ask(Capability.NETWORK, AlertDialog.BUTTON_NEGATIVE))
        assertTrue(ask(Capability.NETWORK, AlertDialog.BUTTON_POSITIVE))
        assertTrue(ask(Capability.NETWORK, null))
        assertTrue(ask(Capability.FILESYSTEM, AlertDialog.BUTTON_POSITIVE))
        broker.revoke(Capability.NETWORK)
        assertEquals(PermissionDecision.DENIED, broker.storedDecision(Capability.NETWORK))
        assertEquals(PermissionDecision.ALLOW_ALWAYS, broker.storedDecision(Capability.FILESYSTEM))
        broker.revokeAll()
        assertEquals(PermissionDecision.DENIED, broker.storedDecision(Capability.FILESYSTEM))
    }

    @Test fun theMenuStoreRoundTripsAndFallsBackToDefaults() {
        val store = MenuStore(app)
        assertEquals(listOf("Files", "Business", "Web Stack", "AI Agents"), store.load().map { it.title })
        val menus = listOf(MenuStore.Menu("m", "Mine", mutableListOf(MenuStore.Item(store.newId("i"), "Kotlin", "URL", "https://kotlinlang.org"))))
        store.save(menus)
        assertEquals(menus, store.load())
        assertTrue(Regex("i\\d+_\\d{1,4}").matches(menus[0].items[0].id))
        app.getSharedPreferences("dashboard_menus", 0).edit().putString("menus_v1", "[{\"id\":1}]").commit()
        assertEquals("Files", store.load().first().title)
    }

    @Test fun localWeightsAreListedWithTheirVersionAndDeleted() {
        val dir = File(app.filesDir, "models/nested").apply { mkdirs() }
        File(dir, "b.gguf").writeBytes("GGUF".toByteArray() + byteArrayOf(3, 0, 0, 0, 1, 2))
        File(dir.parentFile, "a.GGUF").writeBytes("GGML1234".toByteArray())
        File(dir, "c.gguf").writeBytes("GG".toByteArray())
        File(dir, "d.txt").writeBytes("GGUF1234".toByteArray())
        val mgr = LocalWeightsManager(app)
        val models = io { mgr.listModels() }
        assertEquals(listOf(Triple("a.GGUF", 0, false), Triple("b.gguf", 3, true), Triple("c.gguf", 0, false)),
            models.map { Triple(it.name, it.ggufVersion, it.valid) })
        assertTrue(io { mgr.deleteWeights(models[1].path) })
        assertFalse(io { mgr.deleteWeights(models[1].path) })
    }

    /** A document tree that names each new document "parent/name". */
    class Tree : DocumentsProvider() {
        override fun onCreate() = true
        override fun queryRoots(p: Array<String>?) = MatrixCursor(arrayOf())
        override fun queryDocument(id: String, p: Array<String>?) = MatrixCursor(arrayOf())
        override fun queryChildDocuments(id: String, p: Array<String>?, s: String?) = MatrixCursor(arrayOf())
        override fun openDocument(id: String, m: String, s: CancellationSignal?) = null
        override fun createDocument(parent: String, mime: String, name: String) = "$parent/$name"
    }

    @Test fun aFolderIsMadeUnderAPickedTree() {
        Robolectric.buildContentProvider(Tree::class.java).create(ProviderInfo().apply {
            authority = "org.example.docs"; exported = true; grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS; writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
        val tree = DocumentsContract.buildTreeDocumentUri("org.example.docs", "root")
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "root/Notes"), FileHelper.createFolderViaTree(app, tree, "Notes"))
    }

    @Test fun sharingPrefersTheInstalledAppElseItsWebPage() {
        IntentBridge.shareToGemini(app, "hi")
        assertEquals(Uri.parse(IntentBridge.URL_GEMINI), shadowOf(app).nextStartedActivity.data)
        installed(IntentBridge.PKG_CHATGPT)
        assertTrue(IntentBridge.isInstalled(app.packageManager, IntentBridge.PKG_CHATGPT))
        IntentBridge.shareToChatGpt(app, "hello")
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(IntentBridge.PKG_CHATGPT to "hello", sent.`package` to sent.getStringExtra(Intent.EXTRA_TEXT))
        IntentBridge.shareGeneric(app, "text")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
    }
}
