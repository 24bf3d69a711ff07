/*
 * Robolectric tests of MainActivity's dock and widget strips. The dock tests check that each
 * button launches its target, that its long-press sheet gives info and removal, and that deck
 * tiles pinned to the dock open as they do on the deck. The widget tests walk the pick, bind and
 * configure steps with AppWidgetManager's shadow. They check that a widget appears only when every
 * required step succeeds, and that its id is kept in mindmap_state under widget_ids for the next
 * start.
 */
package com.dorbevia.launcher

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DockWidgetTest : AppTest() {

    /**
     * Matches a button by exact text. first throws when none matches, and every dock child is
     * taken to be a MaterialButton.
     */
    private fun MainActivity.dockButton(title: String): MaterialButton {
        val dock = findViewById<LinearLayout>(R.id.dockCtn)
        return (0 until dock.childCount).map { dock.getChildAt(it) as MaterialButton }.first { it.text == title }
    }

    @Test fun aDockButtonLaunchesItsTargetAndALongPressRemovesIt() {
        val a = startMain()
        a.dockButton("Phone").performClick(); settle()
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).nextStartedActivity.action)
        a.dockButton("Messages").performClick(); settle()
        // Messages starts an intent whose data is the bare "smsto:" URI.
        assertEquals("smsto:", shadowOf(a).nextStartedActivity.dataString)
        a.dockButton("Browser").performLongClick(); a.sheet("Info")
        assertTrue(shadowOf(dialog()).message.contains("Type: TOOL"))
        a.dockButton("Browser").performLongClick(); a.sheet("Remove from dock")
        assertEquals(listOf("Phone", "Messages"), io { a.repo.dockAll() }.map { it.title })
        assertEquals(2, a.findViewById<LinearLayout>(R.id.dockCtn).childCount)
        // Writes the dock entry straight into the repository, then calls renderDock so the Torch
        // button appears.
        io { a.repo.upsertDock(DockEntity(title = "Torch", kind = "TOOL", url = "tool:flashlight")); a.renderDock() }
        a.dockButton("Torch").performClick(); settle()
        // The flashlight tool asks for the CAMERA permission before doing anything.
        assertEquals(listOf(android.Manifest.permission.CAMERA), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test fun aPinnedFileAndTheBrowseTileOpenFromTheDock() {
        val a = startMain()
        val file = Uri.parse("content://org.example.docs/document/q.pdf")
        io { a.repo.upsertDeck(DeckItemEntity(category = "FILES", title = "q.pdf", kind = "FILE_URI", fileUri = file.toString())) }
        // Both the file tile and the seeded browse tile are pinned through the deck's long-press
        // sheet. The dock labels the browse tile "Browse dev", the first 10 characters of its
        // title.
        for (t in listOf("q.pdf", "Browse device files")) { a.onItemLongPress(Category.FILES, a.deck(Category.FILES).first { it.title == t }); a.sheet("Pin to dock") }
        a.dockButton("q.pdf").performClick(); settle()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // A pinned file opens through a chooser that wraps an intent carrying the file's URI.
        assertEquals(file, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.data)
        a.dockButton("Browse dev").performClick(); settle()
        // The browse tile asks for a document to be picked and waits for the result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).nextStartedActivityForResult.intent.action)
    }

    private fun MainActivity.pickWidget(): Int {
        findViewById<MaterialButton>(R.id.addWidgetBtn).performClick()
        // Reads the widget id given to the pick intent. peek leaves that intent queued so answer
        // can reply to it, and -1 means it had no id.
        return shadowOf(this).peekNextStartedActivityForResult().intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
    }

    private fun widgetInfo(id: Int, setup: ComponentName? = null) {
        // A null configure means the widget has no setup screen. The provider names are only test
        // values.
        val info = AppWidgetProviderInfo().apply { provider = ComponentName("org.example.clock", "org.example.clock.Widget"); configure = setup }
        shadowOf(AppWidgetManager.getInstance(app)).putWidgetInfo(id, info)
    }

    @Test fun aPickedWidgetIsShownSavedAndRemoved() {
        // Binding is allowed here, so no bind request is launched.
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true)
        val a = startMain()
        val id = a.pickWidget()
        widgetInfo(id)
        a.answer(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        assertEquals(1, a.findViewById<LinearLayout>(R.id.widgetCtn).childCount)
        // Ids are stored as one string: "<id>" for one widget, and "" after the last one is
        // removed.
        assertEquals("$id", app.getSharedPreferences("mindmap_state", 0).getString("widget_ids", null))
        // A second start rebuilds the strip from the stored ids.
        val b = startMain()
        val strip = b.findViewById<LinearLayout>(R.id.widgetCtn)
        assertEquals(1, strip.childCount)
        // A long press asks for confirmation, and the positive button removes the widget.
        strip.getChildAt(0).performLongClick(); settle()
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); settle()
        assertEquals(0, strip.childCount)
        assertEquals("", app.getSharedPreferences("mindmap_state", 0).getString("widget_ids", null))
    }

    @Test fun aCancelledPickOrARefusedBindShowsNothing() {
        val a = startMain()
        a.pickWidget()
        // A cancelled pick adds nothing.
        a.answer(null, ok = false)
        val id = a.pickWidget()
        widgetInfo(id)
        a.answer(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // Without bind rights, a bind request is launched for a result, and refusing it leaves the
        // strip empty.
        val bind = shadowOf(a).peekNextStartedActivityForResult().intent
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.action)
        a.answer(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), ok = false)
        assertEquals(0, a.findViewById<LinearLayout>(R.id.widgetCtn).childCount)
        a.pickWidget()
        // The first answer replies to the pick and the second to the bind request. Only after both
        // succeed does the widget show.
        a.answer(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        a.answer(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        assertEquals(1, a.findViewById<LinearLayout>(R.id.widgetCtn).childCount)
    }

    @Test fun aWidgetWithASetupScreenIsShownOnlyOnceSetUp() {
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true)
        val a = startMain()
        val strip = a.findViewById<LinearLayout>(R.id.widgetCtn)
        val setup = ComponentName("org.example.clock", "org.example.clock.Setup")
        // A cancelled setup run is followed by a confirmed one. The count stays 0 and then becomes
        // 1, so the cancelled widget is never added later.
        for (ok in listOf(false, true)) {
            val id = a.pickWidget()
            widgetInfo(id, setup)
            a.answer(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
            val config = shadowOf(a).peekNextStartedActivityForResult().intent
            // The setup request targets the provider's configure component and carries the same
            // widget id.
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE to setup, config.action to config.component)
            assertEquals(id, config.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
            a.answer(null, ok)
            assertEquals(if (ok) 1 else 0, strip.childCount)
        }
    }
}
