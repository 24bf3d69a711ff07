/*
 * Robolectric tests of what happens around MainActivity's start. They cover the seeding that runs
 * on the first start only, and the first-launch dialogs for notifications and the overlay bubble.
 * They also check that pan and pinch are saved and restored, that the AI orb opens the dashboard
 * on a tap and moves on a drag, that a crash report appears on one later start only, and that the
 * bubble service works. Gestures are sent as real touch events to CommandDeckView, and state is
 * checked through worldOx, worldOy, worldScale and the repository.
 */
package com.dorbevia.launcher

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

class HomeStartTest : AppTest() {

    @Test fun firstStartSeedsOnceAndWalksThroughTheFirstLaunchFlow() {
        val a = startMain(firstLaunch = true)
        // The seeded deck, dock and menus are checked in their stored order.
        assertEquals(listOf("Google", "Wikipedia", "GitHub", "StackOverflow"), a.deck(Category.WEB).map { it.title })
        assertEquals(listOf("Flashlight", "Calculator", "Clock", "Camera"), a.deck(Category.TOOLS).map { it.title })
        assertTrue(a.deck(Category.APPS).any { it.kind == "APP" && it.packageName == a.packageName })
        assertEquals(listOf("tool:browse"), a.deck(Category.FILES).map { it.url })
        val dock = a.findViewById<LinearLayout>(R.id.dockCtn)
        assertEquals(listOf("Phone", "Messages", "Browser"), (0 until dock.childCount).map { (dock.getChildAt(it) as MaterialButton).text.toString() })
        assertEquals(setOf("Files", "Business", "Web Stack", "AI Agents"), io { a.repo.menus() }.keys)

        // The first dialog warns about replacing the home screen. Accepting it leads to a
        // notification permission request.
        assertTrue(shadowOf(dialog()).message.contains("replaces your home screen"))
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); settle()
        val req = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in req.requestedPermissions)
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        settle()
        // Granting notifications leads to the bubble dialog, whose positive button opens the
        // overlay settings screen. No service starts while the overlay is still not allowed.
        assertEquals("Enable dashboard bubble", shadowOf(dialog()).title)
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); settle()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivity.action)
        assertNull(shadowOf(a).nextStartedService)
        main.pause().stop(); ShadowSettings.setCanDrawOverlays(true); main.restart().resume() // back with the overlay allowed
        assertEquals(DashboardBubbleService::class.java.name, shadowOf(a).nextStartedService.component!!.className)

        // A second start must find the same counts, so seeding does not run again.
        val counts = io { a.repo.allDeck().size to a.repo.dockAll().size }
        val again = startMain()
        assertEquals(counts, io { again.repo.allDeck().size to again.repo.dockAll().size })
    }

    @Test fun aPanIsSavedAndTheNextStartRestoresIt() {
        val a = startMain()
        val deck = a.findViewById<CommandDeckView>(R.id.deckView)
        val x = deck.width / 2f; val y = deck.height / 2f + 300f
        // Dragging 240 px left and 120 px up moves both world offsets below zero.
        touch(deck, x to y, x - 60f to y - 30f, x - 120f to y - 60f, x - 240f to y - 120f)
        val ox = deck.worldOx; val oy = deck.worldOy
        assertTrue(ox < 0f && oy < 0f)
        main.pause().stop() // the user leaves within the save throttle's window
        val next = startMain().findViewById<CommandDeckView>(R.id.deckView)
        // The restored offset must match the saved one to within 0.01 px.
        assertEquals(ox, next.worldOx, 0.01f); assertEquals(oy, next.worldOy, 0.01f)
    }

    @Test fun aPinchZoomsAboutItsFocusOpensTheNearestOrbAndIsSaved() {
        val a = startMain()
        val deck = a.findViewById<CommandDeckView>(R.id.deckView)
        // This is the Apps orb's screen point at scale 0.5 with no offset: world (-380, -160)
        // halved and moved to the view centre.
        val cx = deck.width / 2f - 380f * 0.5f; val cy = deck.height / 2f - 160f * 0.5f
        deck.setTransform(0.5f, 0f, 0f)
        val t = SystemClock.uptimeMillis()
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // Builds a two-finger event, with both fingers at cx and spread ±span around cy.
        fun send(action: Int, dt: Long, span: Float) = deck.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, 2, props,
            Array(2) { i -> MotionEvent.PointerCoords().apply { x = cx; y = cy + (if (i == 0) -span else span); pressure = 1f; size = 1f } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy - 20f, 0))
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20f)
        // The span grows from 32 to 740 px (20 + 12 × 60), so the fingers move apart and the view
        // zooms in.
        for (i in 1..60) send(MotionEvent.ACTION_MOVE, 10L + 16 * i, 20f + 12f * i)
        settle() // past the save throttle, so that lifting the fingers saves the end state
        send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1000, 740f)
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t + 1010, MotionEvent.ACTION_UP, cx, cy - 740f, 0))
        settle()
        assertTrue(deck.worldScale > 1.9f)
        // The orb's world x of -380, scaled and shifted, must still land on cx within 1 px.
        assertEquals(-380f * deck.worldScale + deck.width / 2f + deck.worldOx, cx, 1f) // the focus stays on the Apps orb
        assertEquals(deck.worldScale, a.repo.loadCanvas().first, 0.05f)
        // 45 world units below the orb, scaled, is where the first Apps tile sits. Tapping it
        // launches this app.
        touch(deck, cx to cy + 45f * deck.worldScale) // Apps opened by the zoom: its tile is tappable
        assertEquals(a.packageName, shadowOf(a).nextStartedActivity.component!!.packageName)
    }

    @Test fun theAiOrbOpensTheDashboardAndDragsWithoutPanning() {
        val a = startMain()
        val deck = a.findViewById<CommandDeckView>(R.id.deckView)
        // With offset (0, 700), the point 60 px above the centre is the AI orb at world (0, -760).
        deck.setTransform(1f, 0f, 700f)
        val x = deck.width / 2f; val y = deck.height / 2f - 60f
        touch(deck, x to y)
        assertEquals(DashboardActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        touch(deck, x to y, x + 80f to y + 40f)
        // A drag of (80, 40) at scale 1 moves the orb to (80, -720), and the world offset stays at
        // (0, 700).
        assertEquals(80f to -720f, deck.aiWorldX to deck.aiWorldY)
        assertEquals(0f to 700f, deck.worldOx to deck.worldOy)
    }

    @Test fun aCrashIsShownOnTheNextStartOnly() {
        startMain()
        // Calls the installed default handler directly, which writes the report file.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // Resetting clears old dialogs, so the next check sees only dialogs from the new start.
        ShadowAlertDialog.reset()
        startMain()
        assertTrue(shadowOf(dialog()).message.toString().contains("IllegalStateException: boom"))
        ShadowAlertDialog.reset()
        startMain()
        // The report was deleted when it was shown, so the third start shows nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun withTheOverlayPermissionTheBubbleOpensTheDashboard() {
        ShadowSettings.setCanDrawOverlays(true)
        val a = startMain()
        val started = shadowOf(a).nextStartedService
        assertEquals(DashboardBubbleService::class.java.name, started.component!!.className)
        // Two start commands after create still leave a single bubble view.
        val controller = Robolectric.buildService(DashboardBubbleService::class.java, started).create().startCommand(0, 1).startCommand(0, 2)
        val service = controller.get()
        val wm = shadowOf(service.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl
        val bubble = wm.views.single { it is TextView } as TextView
        assertEquals("AI", bubble.text)
        bubble.performClick()
        val opened = shadowOf(service).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        controller.destroy()
        // Destroying the service removes the bubble from the window manager.
        assertFalse(bubble in wm.views)
    }
}
