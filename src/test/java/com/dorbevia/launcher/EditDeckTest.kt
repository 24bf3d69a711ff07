/*
 * Robolectric tests of editing MainActivity's deck. A long press on empty canvas opens a sheet to
 * add links, files, folders and apps, auto-arrange, or open the dashboard, and the quadrant under
 * the finger picks the new tile's category. A long press on a tile offers rename, pin to dock,
 * delete, change or revert icon, and add-into-folder actions. Results are checked through the
 * repository and the intents started.
 */
package com.dorbevia.launcher

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.LinearLayout
import com.dorbevia.launcher.model.Capability
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics make Bitmap encode and decode produce real pixels and sizes, which the icon test
 * measures.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditDeckTest : AppTest() {

    @Test fun aLongPressOnTheCanvasAddsALinkThatOpens() {
        val a = startMain()
        val deck = a.findViewById<CommandDeckView>(R.id.deckView)
        // A one-second hold on empty canvas counts as a long press and opens the canvas sheet.
        touch(deck, deck.width / 2f + 150f to deck.height / 2f + 40f, holdMs = 1000)
        a.sheet("Add link")
        dialog().fill("Docs", "developer.android.com")
        val tile = a.deck(Category.WEB).first { it.title == "Docs" }
        assertEquals("https://developer.android.com", tile.url)
        a.onItemTap(Category.WEB, tile); settle()
        assertEquals(Uri.parse("https://developer.android.com"), shadowOf(a).nextStartedActivity.data)
    }

    @Test fun addFileGoesThroughTheFilesystemGate() {
        val a = startMain()
        val file = Uri.parse("content://org.example.docs/document/notes.txt")
        a.onEmptyLongPress(-50f, 100f) // the Tools quadrant
        a.sheet("Add file"); a.answer(Intent().setData(file))
        // In ASK mode the gate's prompt shows the picked file's display name. Cancelling it leaves
        // the deck unchanged.
        assertTrue(shadowOf(dialog()).message.contains("Add file: notes.txt"))
        dialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick(); settle()
        assertTrue(a.deck(Category.TOOLS).none { it.title == "notes.txt" })

        // With ALLOW_ALWAYS no prompt appears and the tile is stored at once. Tapping it opens a
        // chooser wrapping the file's URI.
        PermissionGate.setMode(a, Capability.FILESYSTEM, AiMode.ALLOW_ALWAYS)
        a.onEmptyLongPress(-50f, 100f)
        a.sheet("Add file"); a.answer(Intent().setData(file))
        val tile = a.deck(Category.TOOLS).single { it.title == "notes.txt" }
        assertEquals("FILE_URI", tile.kind)
        a.onItemTap(Category.TOOLS, tile); settle()
        assertEquals(file, shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.data)
    }

    @Test fun theCanvasSheetAddsFoldersAndAppsArrangesAndOpensTheDashboard() {
        val a = startMain()
        // (100, 100) lands in the Files quadrant, so the folder and the app both go under FILES.
        a.onEmptyLongPress(100f, 100f)
        a.sheet("Add folder"); dialog().fill("Work")
        assertEquals("FOLDER", a.deck(Category.FILES).single { it.title == "Work" }.kind)
        a.onEmptyLongPress(100f, 100f)
        // The first app in the picker list is this app's own package.
        a.sheet("Add app"); shadowOf(dialog()).clickOnItem(0); settle()
        assertEquals(a.packageName, a.deck(Category.FILES).single { it.kind == "APP" }.packageName)
        val deck = a.findViewById<CommandDeckView>(R.id.deckView)
        // Sets scale 2 and offset (300, 40). Auto-arrange then resets to scale 1, offset 0 and
        // saves that.
        deck.setTransform(2f, 300f, 40f)
        a.onEmptyLongPress(100f, 100f); a.sheet("Auto-arrange")
        assertEquals(Triple(1f, 0f, 0f), a.repo.loadCanvas())
        assertEquals(1f, deck.worldScale)
        a.onEmptyLongPress(100f, 100f); a.sheet("Open dashboard")
        assertEquals(DashboardActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    private fun MainActivity.longPress(cat: Category, title: String, action: String) {
        onItemLongPress(cat, deck(cat).first { it.title == title }); sheet(action)
    }

    @Test fun aTileIsRenamedPinnedToTheDockAndDeleted() {
        val a = startMain()
        a.longPress(Category.WEB, "GitHub", "Rename"); dialog().fill("Code")
        a.longPress(Category.WEB, "Code", "Pin to dock")
        val dock = a.findViewById<LinearLayout>(R.id.dockCtn)
        // Pinning adds a fourth button after the three seeded ones, and it keeps the tile's URL
        // even though the tile was renamed.
        assertEquals(4, dock.childCount)
        assertEquals("https://github.com", io { a.repo.dockAll() }.last().url)
        a.longPress(Category.WEB, "Code", "Delete")
        assertTrue(a.deck(Category.WEB).none { it.title == "Code" })
    }

    @Test fun aPickedIconIsCroppedAndCanBeReverted() {
        val a = startMain()
        // A 400×300 source is cropped from its centre to a 192×192 icon file.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val image = Uri.parse("content://org.example.images/1")
        shadowOf(a.contentResolver).registerInputStream(image, ByteArrayInputStream(png))
        a.longPress(Category.WEB, "Google", "Change icon"); a.answer(Intent().setData(image))
        val path = a.deck(Category.WEB).first { it.title == "Google" }.customIconPath!!
        val icon = BitmapFactory.decodeFile(path)
        assertEquals(192 to 192, icon.width to icon.height)
        a.longPress(Category.WEB, "Google", "Revert icon")
        // Reverting clears the stored path, and the tile goes back to its default icon.
        assertNull(a.deck(Category.WEB).first { it.title == "Google" }.customIconPath)
    }

    @Test fun aFolderTakesAppsAndLinksAndInfoCountsThem() {
        val a = startMain()
        // The folder is inserted directly. "Add … here" items get the folder's id as parentId, and
        // Info counts them.
        io { a.repo.upsertDeck(DeckItemEntity(category = "APPS", title = "Games", kind = "FOLDER")) }
        a.longPress(Category.APPS, "Games", "Add link here"); dialog().fill("Chess", "https://lichess.org")
        a.longPress(Category.APPS, "Games", "Add app here"); shadowOf(dialog()).clickOnItem(0); settle()
        val folder = a.deck(Category.APPS).first { it.title == "Games" }
        assertEquals(setOf("LINK", "APP"), io { a.repo.allDeck() }.filter { it.parentId == folder.id }.map { it.kind }.toSet())
        a.longPress(Category.APPS, "Games", "Info")
        assertTrue(shadowOf(dialog()).message.contains("Children: 2"))
    }
}
