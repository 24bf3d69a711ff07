/*
 * Runs the launcher dashboard: an editor for grouped menu items, the AI endpoint and model
 * settings, a chat pane, per-capability AI permission switches and a GGUF model file picker. Menu
 * data lives in LauncherRepository, while endpoint, key, model, the saved endpoint set and the
 * GGUF status are kept in the "mindmap_state" preferences. Each menu change follows the same path:
 * reload that menu from the repository, change the list, call saveMenu, then call renderMenus to
 * rebuild every menu view. Chat requests go through PermissionGate for the NETWORK capability
 * before AiChatManager is called.
 */
package com.dorbevia.launcher

import android.app.AlertDialog
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dorbevia.launcher.model.Capability
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import java.util.UUID
import kotlinx.coroutines.launch

class DashboardActivity : AppCompatActivity() {

    private lateinit var repo: LauncherRepository
    private val prefs by lazy { getSharedPreferences("mindmap_state", MODE_PRIVATE) }
    private lateinit var menusCtn: LinearLayout
    private lateinit var chatLog: TextView
    private lateinit var chatInput: EditText
    private lateinit var endpointInput: EditText
    private lateinit var apiKeyInput: EditText
    private lateinit var modelInput: EditText
    private lateinit var endpointList: TextView
    private lateinit var permsCtn: LinearLayout
    private lateinit var ggufStatus: TextView
    /**
     * Chooses agent or search mode for chat requests; it is not saved, so each new activity
     * instance starts in agent mode.
     */
    private var agentMode = true

    /**
     * The picker is registered when the activity is constructed, before it starts. A null uri
     * means the user cancelled. The uri and the validator's message are both stored, so the status
     * text is restored on the next launch.
     */
    private val ggufPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        val r = GgufValidator.validate(this, uri)
        prefs.edit().putString("gguf_uri", uri.toString()).putString("gguf_status", r.message).apply()
        ggufStatus.text = r.message
        Toast.makeText(this, r.message, Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        repo = LauncherRepository(this)
        menusCtn = findViewById(R.id.menusCtn)
        chatLog = findViewById(R.id.chatLog)
        chatInput = findViewById(R.id.chatInput)
        endpointInput = findViewById(R.id.endpointInput)
        apiKeyInput = findViewById(R.id.apiKeyInput)
        modelInput = findViewById(R.id.modelInput)
        endpointList = findViewById(R.id.endpointList)
        permsCtn = findViewById(R.id.permsCtn)
        ggufStatus = findViewById(R.id.ggufStatus)

        // These defaults apply only while the keys have never been saved.
        endpointInput.setText(prefs.getString("ai_endpoint", "https://api.openai.com/v1"))
        apiKeyInput.setText(prefs.getString("ai_key", ""))
        modelInput.setText(prefs.getString("ai_model", "gpt-3.5-turbo"))
        ggufStatus.text = prefs.getString("gguf_status", "No model selected.")

        val modeAgent = findViewById<MaterialButton>(R.id.modeAgentBtn)
        val modeSearch = findViewById<MaterialButton>(R.id.modeSearchBtn)
        // Keeps the two mode buttons opposite, so exactly one shows as checked.
        fun refreshModes() {
            modeAgent.isChecked = agentMode
            modeSearch.isChecked = !agentMode
        }
        refreshModes()
        modeAgent.setOnClickListener { agentMode = true; refreshModes() }
        modeSearch.setOnClickListener { agentMode = false; refreshModes() }

        findViewById<MaterialButton>(R.id.saveEndpointBtn).setOnClickListener { saveEndpoint() }
        findViewById<MaterialButton>(R.id.testEndpointBtn).setOnClickListener { testEndpoint() }
        findViewById<MaterialButton>(R.id.sendBtn).setOnClickListener { sendChat() }
        findViewById<MaterialButton>(R.id.revokeAllBtn).setOnClickListener {
            PermissionGate.revokeAll(this)
            renderPerms()
            Toast.makeText(this, "All AI permissions revoked.", Toast.LENGTH_SHORT).show()
        }
        findViewById<MaterialButton>(R.id.pickGgufBtn).setOnClickListener { ggufPicker.launch(arrayOf("*/*")) }

        // renderMenus waits for ensureSeeded, so a first launch shows the seeded items. Endpoints
        // and permissions come from preferences and render at once.
        lifecycleScope.launch { repo.ensureSeeded(); renderMenus() }
        renderEndpoints()
        renderPerms()
    }

    /**
     * Reads the repository on the calling coroutine, then rebuilds all views on the UI thread.
     * Only the four named menus are shown, in this fixed order; a listed menu with no items shows
     * "(0)".
     */
    private suspend fun renderMenus() {
        val all = repo.menus()
        val order = listOf("Files", "Business", "Web Stack", "AI Agents")
        runOnUiThread {
            menusCtn.removeAllViews()
            for (name in order) {
                val items = all[name]?.sortedBy { it.sortOrder } ?: emptyList()
                val header = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                    text = "$name (${items.size})"
                }
                val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
                // Bodies are created hidden, so every re-render collapses all sections again.
                header.setOnClickListener { body.visibility = if (body.visibility == View.GONE) View.VISIBLE else View.GONE }
                menusCtn.addView(header); menusCtn.addView(body)
                items.forEachIndexed { idx, item ->
                    val row = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                    // Shows a 1-based position and at most 40 characters of the target; the stored
                    // target is not shortened.
                    val t = TextView(this).apply { text = "${idx + 1}. ${item.title} → ${item.target.take(40)}"; setTextColor(getColor(R.color.text_main)); textSize = 13f }
                    row.addView(t)
                    val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                    val edit = MaterialButton(this).apply { text = "Edit"; setOnClickListener { dialogEditMenuItem(name, item) } }
                    val up = MaterialButton(this).apply { text = "↑"; setOnClickListener { lifecycleScope.launch { moveMenuItem(name, item, -1) } } }
                    val down = MaterialButton(this).apply { text = "↓"; setOnClickListener { lifecycleScope.launch { moveMenuItem(name, item, 1) } } }
                    val del = MaterialButton(this).apply { text = "Del"; setOnClickListener { lifecycleScope.launch { deleteMenuItem(name, item) } } }
                    bar.addView(edit); bar.addView(up); bar.addView(down); bar.addView(del)
                    row.addView(bar)
                    body.addView(row)
                }
                val add = MaterialButton(this).apply { text = "Add item to $name"; setOnClickListener { dialogEditMenuItem(name, null) } }
                body.addView(add)
            }
        }
    }

    /**
     * Handles both adding (existing is null) and editing an item in the given menu.
     */
    private fun dialogEditMenuItem(menu: String, existing: MenuItemEntity?) {
        val view = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val titleIn = EditText(this).apply { hint = "Title"; setText(existing?.title ?: "") }
        val targetIn = EditText(this).apply { hint = "Link or agent:id"; setText(existing?.target ?: "") }
        view.addView(titleIn); view.addView(targetIn)
        AlertDialog.Builder(this).setTitle(if (existing == null) "Add to $menu" else "Edit item").setView(view)
            .setPositiveButton("Save") { d, _ ->
                val title = titleIn.text.toString().trim()
                val target = targetIn.text.toString().trim()
                // If either field is blank after trimming, nothing is saved.
                if (title.isEmpty() || target.isEmpty()) return@setPositiveButton
                lifecycleScope.launch {
                    // Reloads the stored list instead of trusting the row's snapshot, so the edit
                    // is applied to the latest order.
                    val all = repo.menus()[menu]?.sortedBy { it.sortOrder }?.toMutableList() ?: mutableListOf()
                    if (existing != null) {
                        val idx = all.indexOfFirst { it.id == existing.id }
                        // If the id is no longer stored, the edit is dropped. Titles are capped at
                        // 40 characters and targets at 300.
                        if (idx >= 0) all[idx] = existing.copy(title = title.take(40), target = target.take(300))
                    } else {
                        // The new item gets sortOrder equal to the list size; appending to three
                        // items gives 3.
                        all.add(MenuItemEntity(menu, UUID.randomUUID().toString(), title.take(40), target.take(300), all.size))
                    }
                    repo.saveMenu(menu, all); renderMenus()
                }
                d.dismiss()
            }.setNegativeButton("Cancel", null).show()
    }

    /**
     * Moves an item by delta positions: -1 moves it up, 1 moves it down.
     */
    private suspend fun moveMenuItem(menu: String, item: MenuItemEntity, delta: Int) {
        val all = repo.menus()[menu]?.sortedBy { it.sortOrder }?.toMutableList() ?: return
        val idx = all.indexOfFirst { it.id == item.id }
        val to = idx + delta
        // Stops when the id is missing (idx -1), when the top item moves up (to -1) or when the
        // last item moves down (to equals size).
        if (idx < 0 || to < 0 || to >= all.size) return
        // Swaps list positions only, since also reads all[to] before writing it. The items'
        // sortOrder fields are not changed here, so the move is carried by the list order passed
        // to saveMenu.
        all[idx] = all[to].also { all[to] = all[idx] }
        repo.saveMenu(menu, all); renderMenus()
    }

    private suspend fun deleteMenuItem(menu: String, item: MenuItemEntity) {
        // The list is filtered in the order the repository returned it, without sorting.
        val all = repo.menus()[menu] ?: return
        val filtered = all.filter { it.id != item.id }
        repo.saveMenu(menu, filtered); renderMenus()
        // Toasts must be shown on the UI thread, and this runs inside a coroutine.
        runOnUiThread { Toast.makeText(this, "Deleted.", Toast.LENGTH_SHORT).show() }
    }

    /**
     * Returns a mutable copy, so adding to it does not change the set held by the preferences.
     * When the key is missing, it falls back to the OpenAI URL alone.
     */
    private fun endpointSet(): MutableSet<String> =
        prefs.getStringSet("ai_endpoints", mutableSetOf("https://api.openai.com/v1"))?.toMutableSet()
            ?: mutableSetOf("https://api.openai.com/v1")

    private fun saveEndpoint() {
        val ep = endpointInput.text.toString().trim()
        val key = apiKeyInput.text.toString().trim()
        // A blank model field falls back to gpt-3.5-turbo, the same default used by sendChat.
        val model = modelInput.text.toString().trim().ifEmpty { "gpt-3.5-turbo" }
        if (ep.isEmpty()) { Toast.makeText(this, "Enter an endpoint URL.", Toast.LENGTH_SHORT).show(); return }
        prefs.edit().putString("ai_endpoint", ep).putString("ai_key", key).putString("ai_model", model).apply()
        val set = endpointSet(); set.add(ep)
        // The endpoint is added to the set, so saving the same URL twice keeps one entry.
        prefs.edit().putStringSet("ai_endpoints", set).apply()
        renderEndpoints()
        Toast.makeText(this, "Endpoint saved.", Toast.LENGTH_SHORT).show()
    }

    private fun renderEndpoints() {
        val set = endpointSet()
        val current = prefs.getString("ai_endpoint", "")
        // The active endpoint gets a bullet and the others get two spaces. The lines follow the
        // set's iteration order.
        endpointList.text = "Saved endpoints:\n" + set.joinToString("\n") { (if (it == current) "• " else "  ") + it }
    }

    /**
     * Uses the current field values, even if they have not been saved.
     */
    private fun testEndpoint() {
        val ep = endpointInput.text.toString().trim()
        val key = apiKeyInput.text.toString().trim()
        Toast.makeText(this, "Testing…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            val r = AiChatManager.testEndpoint(ep, key)
            // The result is cut to 200 characters to fit a toast.
            runOnUiThread { Toast.makeText(this@DashboardActivity, r.text.take(200), Toast.LENGTH_LONG).show() }
        }
    }

    private fun sendChat() {
        // Endpoint, key and model come from the input fields at send time, not from saved
        // preferences.
        val text = chatInput.text.toString().trim(); if (text.isEmpty()) return
        val ep = endpointInput.text.toString().trim()
        val key = apiKeyInput.text.toString().trim()
        chatLog.append("\nYou: $text\n"); chatInput.setText("")
        // A span marks this message's own placeholder, so its reply replaces only that one.
        val placeholder = Any()
        // "AI: thinking…" is 13 characters before the newline, so length - 1 marks 0..13 and the
        // newline stays after the reply. With EXCLUSIVE_EXCLUSIVE, text appended later does not
        // join the span.
        chatLog.append(SpannableString("AI: thinking…\n").apply { setSpan(placeholder, 0, length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) })
        val model = modelInput.text.toString().trim().ifEmpty { "gpt-3.5-turbo" }
        // The first lambda runs if the capability is granted and the second if it is refused. When
        // refused, the placeholder stays and a blocked line is added.
        PermissionGate.checkAndRun(this, Capability.NETWORK, "Send chat to $ep", {
            lifecycleScope.launch {
                val r = AiChatManager.chat(ep, key, text, agentMode, model)
                // Swap this message's "thinking" placeholder for the reply.
                runOnUiThread { chatLog.editableText.let { it.replace(it.getSpanStart(placeholder), it.getSpanEnd(placeholder), "AI: ${r.text}") } }
            }
        }, { chatLog.append("AI: blocked by permission.\n") })
    }

    /**
     * Rebuilds one row for each Capability. Switching on sets ALLOW_ALWAYS and switching off sets
     * ASK. Deny sets DENIED and re-renders, so the switch then shows as unchecked, the same as
     * ASK.
     */
    private fun renderPerms() {
        permsCtn.removeAllViews()
        Capability.values().forEach { perm ->
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            val label = TextView(this).apply { text = perm.name; setTextColor(getColor(R.color.text_main)); textSize = 15f; typeface = Typeface.MONOSPACE }
            row.addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val sw = SwitchMaterial(this).apply {
                text = "Allow always"; isChecked = PermissionGate.getMode(this@DashboardActivity, perm) == AiMode.ALLOW_ALWAYS
                setOnCheckedChangeListener { _, c -> PermissionGate.setMode(this@DashboardActivity, perm, if (c) AiMode.ALLOW_ALWAYS else AiMode.ASK) }
            }
            row.addView(sw)
            val deny = MaterialButton(this).apply { text = "Deny"; setOnClickListener { PermissionGate.setMode(this@DashboardActivity, perm, AiMode.DENIED); renderPerms() } }
            row.addView(deny)
            permsCtn.addView(row)
        }
    }
}
