package com.dorbevia.launcher

import com.dorbevia.launcher.model.ShortcutNode
import com.dorbevia.launcher.util.FolderLayout
import com.dorbevia.launcher.util.MatrixMath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.hypot

class LayoutMathTest {
    private val home = ShortcutNode(id = 1, label = "home", type = "FOLDER", clusterId = "root")
    private val apps = ShortcutNode(id = 2, label = "Apps", type = "FOLDER", clusterId = "home")
    private val web = ShortcutNode(id = 3, label = "Web", type = "FOLDER", clusterId = "home", x = 0f, y = -1400f)
    private val mail = ShortcutNode(id = 4, label = "Mail", clusterId = "folder_2")
    private val sub = ShortcutNode(id = 5, label = "Sub", type = "FOLDER", clusterId = "folder_2", x = 9f, y = 9f)
    private val deep = ShortcutNode(id = 6, label = "Deep", clusterId = "folder_5", x = 1f, y = 1f)

    private fun near(x: Float, y: Float, p: Pair<Float, Float>) { assertEquals(x, p.first, 0.5f); assertEquals(y, p.second, 0.5f) }

    @Test fun newNodesTakeFreeSlotsAndPlacedOnesStay() {
        val out = FolderLayout.layoutNewNodes(listOf(home, apps, web, mail, sub, deep)).associateBy { it.id }
        near(0f, -1400f, out.getValue(3).x to out.getValue(3).y)
        val a = out.getValue(2)
        near(0f, 1400f, a.x to a.y) // the free slot of a ring of two around home
        near(240.4f, 1640.4f, out.getValue(4).x to out.getValue(4).y) // the arc slot that Sub doesn't hold
        assertEquals(sub, out.getValue(5)); assertEquals(deep, out.getValue(6))
        assertEquals(listOf(mail), FolderLayout.layoutNewNodes(listOf(mail)))
        val receipts = ShortcutNode(id = 7, label = "Receipts", type = "FOLDER", clusterId = "folder_3")
        val scanner = ShortcutNode(id = 8, label = "Scanner", clusterId = "folder_7")
        val (r, s) = FolderLayout.layoutNewNodes(listOf(home, web, receipts, scanner)).drop(2)
        near(0f, -1740f, r.x to r.y); assertEquals(340f, hypot(s.x - r.x, s.y - r.y), 0.5f) // a new sub-folder's child fans round it
    }

    @Test fun treeWalks() {
        val all = listOf(home, apps, web, mail, sub, deep)
        val byId = all.associateBy { it.id }
        assertTrue(FolderLayout.isHiddenByCollapse(deep, setOf("folder_2"), byId))
        assertTrue(FolderLayout.isHiddenByCollapse(deep, setOf("home"), byId))
        assertFalse(FolderLayout.isHiddenByCollapse(deep, setOf("folder_3"), byId))
        assertEquals(setOf(4L, 5L, 6L), FolderLayout.subtreeIds(all, "folder_2"))
        assertEquals(all.map { it.id }.toSet(), FolderLayout.subtreeIds(all, "root"))
        assertEquals(home, FolderLayout.findHome(all.reversed()))
        assertEquals(3L, FolderLayout.findHome(listOf(mail, web.copy(clusterId = "root")))?.id)
        assertEquals("home", FolderLayout.keyOf(home)); assertEquals("folder_2", FolderLayout.keyOf(apps))
    }

    @Test fun circlesAndArcs() {
        assertEquals(listOf(110f to 20f), FolderLayout.circlePositions(10f, 20f, 100f, 1))
        val ring = FolderLayout.circlePositions(0f, 0f, 100f, 4)
        near(0f, -100f, ring[0]); near(100f, 0f, ring[1]); near(-100f, 0f, ring[3])
        assertTrue(FolderLayout.circlePositions(0f, 0f, 100f, 0).isEmpty())
        near(0f, 100f, FolderLayout.arcPositions(0f, 0f, 90f, 100f, 1)[0])
        val fan = FolderLayout.arcPositions(0f, 0f, 0f, 100f, 3)
        near(70.7f, -70.7f, fan[0]); near(100f, 0f, fan[1]); near(70.7f, 70.7f, fan[2])
        near(50f, -86.6f, FolderLayout.arcPositions(0f, 0f, 0f, 100f, 5)[0])
        assertEquals(90f, FolderLayout.outwardDeg(0f, 0f, 0f, 5f), 0.01f)
    }

    @Test fun worldAndScreenRoundTrip() {
        val m = floatArrayOf(2f, 0.5f, 10f, -0.25f, 2f, 20f)
        val sx = MatrixMath.worldToScreenX(3f, 4f, m); val sy = MatrixMath.worldToScreenY(3f, 4f, m)
        assertEquals(18f, sx, 1e-4f); assertEquals(27.25f, sy, 1e-4f)
        assertEquals(3f, MatrixMath.screenToWorldX(sx, sy, m), 1e-4f)
        assertEquals(4f, MatrixMath.screenToWorldY(sx, sy, m), 1e-4f)
        assertEquals(0f, MatrixMath.screenToWorldX(5f, 5f, floatArrayOf(1f, 2f, 0f, 2f, 4f, 0f)), 0f)
        val id = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f)
        assertTrue(MatrixMath.isVisible(-10f, 50f, 10f, id, 100f, 100f))
        assertFalse(MatrixMath.isVisible(-11f, 50f, 10f, id, 100f, 100f))
        assertTrue(MatrixMath.isVisible(120f, 50f, 10f, floatArrayOf(-2f, 0f, 300f, 0f, 1f, 0f), 100f, 100f))
    }
}
