package com.dorbevia.launcher

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.provider.AlarmClock
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast

class OpenItemTest : AppTest() {

    private fun MainActivity.tap(cat: Category, title: String) { onItemTap(cat, deck(cat).first { it.title == title }); settle() }

    @Test fun aTappedAppTileStartsThatAppsLaunchIntent() {
        val a = startMain()
        val deck = a.findViewById<CommandDeckView>(R.id.deckView)
        assertEquals(1, a.deck(Category.APPS).size)
        fun tap(wx: Float, wy: Float) { touch(deck, wx + deck.width / 2f to wy + deck.height / 2f); settle() }
        tap(-380f, -160f) // the Apps orb opens its card
        tap(-380f, -115f) // its one tile
        val started = shadowOf(a).nextStartedActivity
        assertEquals(a.packageManager.getLaunchIntentForPackage(a.packageName)!!.component, started.component)
        // 31 tiles: the card holds 5 × 6 cells, and the 31st item gets no tile below the card.
        io { for (i in 1..30) a.repo.upsertDeck(DeckItemEntity(category = "APPS", title = "L$i", kind = "LINK", url = "https://example.org/$i")); a.refreshDeck() }
        deck.setTransform(1f, 700f, -500f)
        tap(-792f + 700f, 606f - 500f)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun toolsOpenTheirScreens() {
        val a = startMain()
        a.tap(Category.TOOLS, "Clock")
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(a).nextStartedActivity.action)
        a.tap(Category.TOOLS, "Camera")
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).nextStartedActivity.action)
        a.tap(Category.TOOLS, "Calculator")
        assertEquals("com.android.calculator2", shadowOf(a).nextStartedActivity.component!!.packageName)
        a.tap(Category.WEB, "Wikipedia")
        assertEquals(Uri.parse("https://en.wikipedia.org"), shadowOf(a).nextStartedActivity.data)
    }

    @Test fun withoutACalculatorItsWebSearchOpensAndAFailureIsReported() {
        val a = startMain()
        val browser = ComponentName("org.example.browser", "org.example.browser.Main")
        shadowOf(a.packageManager).addActivityIfNotPresent(browser)
        shadowOf(a.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        shadowOf(a.application).checkActivities(true)
        a.tap(Category.TOOLS, "Calculator")
        assertEquals(Uri.parse("https://www.google.com/search?q=calculator"), shadowOf(a).nextStartedActivity.data)
        io { a.repo.upsertDeck(DeckItemEntity(category = "WEB", title = "Mail", kind = "LINK", url = "mailto:x@example.org")) }
        a.tap(Category.WEB, "Mail")
        assertEquals("Cannot open Mail", ShadowToast.getTextOfLatestToast())
        a.tap(Category.TOOLS, "Clock")
        assertEquals("Cannot open Clock", ShadowToast.getTextOfLatestToast())
    }

    @Test fun theFlashlightWaitsForTheCameraPermission() {
        val a = startMain()
        val cm = a.getSystemService(CameraManager::class.java)
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        a.tap(Category.TOOLS, "Flashlight")
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), req.requestedPermissions.toList())
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        settle()
        assertTrue(shadowOf(cm).getTorchMode("0"))
        a.tap(Category.TOOLS, "Flashlight")
        assertFalse(shadowOf(cm).getTorchMode("0"))
    }

    @Test fun aFolderListsItsChildrenAndEachOpens() {
        val a = startMain()
        val folder = io { a.repo.upsertDeck(DeckItemEntity(category = "WEB", title = "Docs", kind = "FOLDER")) }
        io { a.repo.upsertDeck(DeckItemEntity(category = "WEB", title = "Kotlin", kind = "LINK", url = "https://kotlinlang.org", parentId = folder)) }
        a.tap(Category.WEB, "Docs")
        assertEquals("Kotlin", shadowOf(dialog()).items.single())
        shadowOf(dialog()).clickOnItem(0); settle()
        assertEquals(Uri.parse("https://kotlinlang.org"), shadowOf(a).nextStartedActivity.data)
    }

    @Test fun aBrowsedFileIsSavedToTheFilesOrbAndOpensInAChooser() {
        val a = startMain()
        a.tap(Category.FILES, "Browse device files")
        val file = Uri.parse("content://org.example.docs/document/report.pdf")
        a.answer(Intent().setData(file))
        assertEquals("Picked: report.pdf", shadowOf(dialog()).title)
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); settle()
        val tile = a.deck(Category.FILES).first { it.title == "report.pdf" }
        assertEquals(file.toString(), tile.fileUri)
        a.tap(Category.FILES, "report.pdf")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(file, (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.data)
    }
}
