/*
 * Robolectric tests of DashboardActivity cover editing a menu, saving and testing chat endpoints,
 * chatting through the network permission, the permission rows, PermissionGate's three modes, and
 * checking a picked GGUF file. Views are found by their visible text and clicked, and results are
 * read back from views, toasts, the repository or the mindmap_state preferences. Endpoint and chat
 * tests talk to a local HTTP server started from ChatEndpointStub on a free port.
 */
package com.dorbevia.launcher

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.dorbevia.launcher.model.Capability
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DashboardTest : AppTest() {
    private var server: HttpServer? = null
    @After fun stopServer() { server?.stop(0) }

    private fun startDashboard(): DashboardActivity {
        val d = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // Holds the test until the menu container has exactly 8 children, so no test acts on a
        // list that is still filling.
        waitFor { d.findViewById<LinearLayout>(R.id.menusCtn).childCount == 8 }
        return d
    }

    /**
     * Depth-first search by exact text: the view itself is checked first, then its children in
     * order, and the first match wins.
     */
    private fun View.find(text: String): View? {
        if (this is TextView && this.text.toString() == text) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(text)?.let { return it }
        return null
    }

    /**
     * The !! fails the test at once when no view shows that text.
     */
    private fun DashboardActivity.click(text: String) { window.decorView.find(text)!!.performClick(); settle() }
    private fun DashboardActivity.field(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun DashboardActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads the Files menu through a new repository instance, ordered by sortOrder, so the checks
     * see what was stored rather than what the screen shows.
     */
    private fun DashboardActivity.files() = io { LauncherRepository(this).menus()["Files"]!!.sortedBy { it.sortOrder }.map { it.title } }

    @Test fun menuItemsAreAddedEditedMovedAndDeleted() {
        val d = startDashboard()
        d.click("Files (2)")
        d.click("Add item to Files"); dialog().fill("Photos", "content:photos")
        assertEquals(listOf("Documents", "Downloads", "Photos"), d.files())
        // A blank title is not stored: the next header still reads "Files (3)".
        d.click("Add item to Files"); dialog().fill("  ", "content:blank")
        d.click("Files (3)")
        // From the Photos row, clicks child 1 of the row's second sibling group. The next
        // assertion shows this moves Photos from third to second place.
        d.window.decorView.find("3. Photos → content:photos")!!.let { row -> ((row.parent as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(1).performClick() }
        settle()
        assertEquals(listOf("Documents", "Photos", "Downloads"), d.files())
        // find returns the first "Edit" and the first "Del", both on the top row. Documents is
        // renamed to Docs and then deleted, leaving Photos and Downloads.
        d.click("Files (3)"); d.click("Edit"); dialog().fill("Docs", "content:documents")
        d.click("Files (3)"); d.click("Del")
        assertEquals(listOf("Photos", "Downloads"), d.files())
        // The menus are also stored as JSON under menus_json, with each menu's items kept in their
        // order.
        val json = JSONObject(app.getSharedPreferences("mindmap_state", 0).getString("menus_json", "{}")!!)
        assertEquals("Photos", json.getJSONArray("Files").getJSONObject(0).getString("title"))
    }

    @Test fun anEndpointIsSavedListedAndTested() {
        server = ChatEndpointStub.start(0)
        val d = startDashboard()
        d.field(R.id.endpointInput, ""); d.click("Save endpoint")
        // An empty endpoint is rejected with a toast and nothing is saved.
        assertEquals("Enter an endpoint URL.", ShadowToast.getTextOfLatestToast())
        val ep = "http://127.0.0.1:${server!!.address.port}/v1"
        d.field(R.id.endpointInput, ep); d.field(R.id.apiKeyInput, "k1"); d.click("Save endpoint")
        // "• " marks the endpoint just saved, while other entries, such as the default one, are
        // indented by two spaces.
        assertTrue(d.text(R.id.endpointList).contains("• $ep"))
        assertTrue(d.text(R.id.endpointList).contains("  https://api.openai.com/v1"))
        d.click("Test endpoint")
        // The test call finishes off the main thread, so the test waits for the toast before
        // reading it.
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("Endpoint OK") }
        assertEquals("Endpoint OK. Models: ${ChatEndpointStub.MODEL}", ShadowToast.getTextOfLatestToast())
    }

    @Test fun chatRepliesThroughTheNetworkPermission() {
        server = ChatEndpointStub.start(0)
        val d = startDashboard()
        d.field(R.id.endpointInput, "http://127.0.0.1:${server!!.address.port}/v1"); d.field(R.id.apiKeyInput, "k1"); d.field(R.id.modelInput, "m1")
        d.click("Send")
        // Send with an empty chat box writes nothing to the log.
        assertEquals("", d.text(R.id.chatLog))
        PermissionGate.setMode(d, Capability.NETWORK, AiMode.DENIED)
        d.field(R.id.chatInput, "blocked?"); d.click("Send")
        PermissionGate.setMode(d, Capability.NETWORK, AiMode.ALLOW_ALWAYS)
        d.field(R.id.chatInput, "hello there"); d.click("Send")
        waitFor { d.text(R.id.chatLog).contains("heard") }
        // The denied message shows the thinking line followed by the refusal. The allowed one
        // shows only the reply: the stub echoes model m1 and counts two words.
        assertEquals("\nYou: blocked?\nAI: thinking…\nAI: blocked by permission.\n\nYou: hello there\nAI: m1 heard 2 words: hello there\n", d.text(R.id.chatLog))
        // Clearing the key sends no Authorization header, and the server answers 401.
        d.field(R.id.apiKeyInput, ""); d.field(R.id.chatInput, "again"); d.click("Search"); d.click("Send")
        waitFor { d.text(R.id.chatLog).contains("401") }
        assertTrue(d.text(R.id.chatLog).contains("You: again\nAI: Error: HTTP 401"))
    }

    @Test fun permissionRowsAllowDenyAndRevoke() {
        val d = startDashboard()
        val rows = d.findViewById<LinearLayout>(R.id.permsCtn)
        // There is one row per Capability, in ordinal order, which is what the row helper relies
        // on.
        assertEquals(Capability.values().size, rows.childCount)
        fun row(p: Capability) = rows.getChildAt(p.ordinal) as LinearLayout
        (row(Capability.NETWORK).getChildAt(1) as SwitchCompat).performClick()
        assertEquals(AiMode.ALLOW_ALWAYS, PermissionGate.getMode(d, Capability.NETWORK))
        row(Capability.FILESYSTEM).getChildAt(2).performClick()
        assertEquals(AiMode.DENIED, PermissionGate.getMode(d, Capability.FILESYSTEM))
        d.click("Revoke all")
        Capability.values().forEach { assertEquals(AiMode.ASK, PermissionGate.getMode(d, it)) }
        assertFalse((row(Capability.NETWORK).getChildAt(1) as SwitchCompat).isChecked)
    }

    @Test fun theGateRunsAsksOrRefusesByTheStoredMode() {
        val d = startDashboard()
        val log = mutableListOf<String>()
        fun gate(button: Int?) {
            // Each gate call logs "run" or "deny". A dialog button is then pressed only when one
            // is given.
            PermissionGate.checkAndRun(d, Capability.INTEROP, "share", { log += "run" }, { log += "deny" }); settle()
            if (button != null) { dialog().getButton(button).performClick(); settle() }
        }
        // Trace: positive runs once and keeps ASK; negative denies; neutral runs and stores
        // ALLOW_ALWAYS; ALLOW_ALWAYS then runs with no dialog; DENIED refuses and shows a titled
        // dialog. The log is therefore run, deny, run, run, deny.
        gate(android.app.AlertDialog.BUTTON_POSITIVE)
        assertEquals(AiMode.ASK, PermissionGate.getMode(d, Capability.INTEROP))
        gate(android.app.AlertDialog.BUTTON_NEGATIVE)
        gate(android.app.AlertDialog.BUTTON_NEUTRAL)
        assertEquals(AiMode.ALLOW_ALWAYS, PermissionGate.getMode(d, Capability.INTEROP))
        gate(null)
        PermissionGate.setMode(d, Capability.INTEROP, AiMode.DENIED)
        gate(null)
        assertEquals("AI permission denied", shadowOf(dialog()).title)
        assertEquals(listOf("run", "deny", "run", "run", "deny"), log)
    }

    @Test fun aPickedModelFileIsCheckedAndTheVerdictKept() {
        val d = startDashboard()
        fun pick(bytes: ByteArray): String {
            // The URI path is the byte count (10, 5 and 2 here), so each pick gets its own
            // registered stream.
            val uri = Uri.parse("content://org.example.models/${bytes.size}")
            shadowOf(d.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
            d.click("Pick GGUF"); d.answer(android.content.Intent().setData(uri))
            return d.text(R.id.ggufStatus)
        }
        // Ten bytes that start with the four-byte magic pass, and the size is reported.
        assertEquals("Valid GGUF file (10 bytes).", pick("GGUF\u0003\u0000\u0000\u0000ab".toByteArray()))
        // A wrong magic is echoed in the message.
        assertEquals("Not a GGUF file: magic was 'PK??'.", pick(byteArrayOf(0x50, 0x4B, 3, 4, 9)))
        // Under 4 bytes the magic cannot be read at all. The last verdict is also kept under
        // gguf_status.
        assertEquals("File too small to be GGUF (need 4 bytes).", pick("GG".toByteArray()))
        assertEquals("File too small to be GGUF (need 4 bytes).", app.getSharedPreferences("mindmap_state", 0).getString("gguf_status", null))
    }
}
