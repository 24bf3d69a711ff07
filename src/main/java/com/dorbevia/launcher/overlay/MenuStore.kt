/*
 * Keeps a list of titled menus, each with items carrying an id, label, kind and payload, as one
 * JSON string in a private SharedPreferences file. load turns that string back into mutable menus,
 * or returns a built-in default tree when nothing is stored or parsing fails. save writes the
 * whole list back in the same shape, replacing the stored tree.
 */
package com.dorbevia.launcher.overlay

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Persists the dashboard menu tree (title + items) in SharedPreferences
 * as JSON.
 *
 * Item kinds include URL (web link) and FUNCTION (builtin action).
 */
class MenuStore(context: Context) {

    /**
     * Every field but id is var, so callers can edit an item in place and then pass the list to
     * save.
     */
    data class Item(val id: String, var label: String, var kind: String, var payload: String)
    data class Menu(val id: String, var title: String, val items: MutableList<Item>)

    /**
     * The whole tree sits under one key, so each save rewrites all menus at once.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("dashboard_menus", Context.MODE_PRIVATE)

    fun load(): MutableList<Menu> {
        /**
         * When nothing is stored yet, the defaults are returned but not written; they are
         * persisted only after a save.
         */
        val raw = prefs.getString(KEY, null) ?: return defaults().toMutableList()
        /**
         * A missing field, a wrong type or malformed JSON throws inside this block, and then the
         * whole stored tree is replaced by defaults rather than partly loaded.
         */
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val items = o.getJSONArray("items")
                Menu(o.getString("id"), o.getString("title"),
                    (0 until items.length()).map { j ->
                        val it = items.getJSONObject(j)
                        Item(it.getString("id"), it.getString("label"),
                            it.getString("kind"), it.getString("payload"))
                    }.toMutableList())
            }.toMutableList()
        }.getOrElse { defaults().toMutableList() }
    }

    @Throws(JSONException::class)
    fun save(menus: List<Menu>) {
        val arr = JSONArray()
        menus.forEach { m ->
            val o = JSONObject().apply {
                // These key names must match the ones load reads, or the next load fails to parse
                // and falls back to defaults.
                put("id", m.id); put("title", m.title)
                val items = JSONArray()
                m.items.forEach { it ->
                    items.put(JSONObject().apply {
                        put("id", it.id); put("label", it.label)
                        put("kind", it.kind); put("payload", it.payload)
                    })
                }
                put("items", items)
            }
            arr.put(o)
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a load
        // right after save sees the new tree.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    /**
     * The id joins the prefix, the current milliseconds, an underscore and a random number from 0
     * to 9999; for example, prefix "m" at 123 ms with 42 drawn gives "m123_42".
     */
    fun newId(prefix: String) = prefix + System.currentTimeMillis() + "_" + (0..9999).random()

    /** Default menu tree (Files / Business / Web / AI). */
    private fun defaults(): List<Menu> = listOf(
        Menu("files", "Files", mutableListOf(
            Item("f-doc", "Open document…", "FUNCTION", "open_doc"),
            Item("f-folder", "Open folder…", "FUNCTION", "open_folder"),
            Item("f-dl", "Downloads", "FUNCTION", "downloads"),
            Item("f-models", "App models folder", "FUNCTION", "models"),
            Item("f-repo", "Repository assets", "FUNCTION", "open_doc")
        )),
        Menu("biz", "Business", mutableListOf(
            Item("b-board", "Project board (Trello)", "URL", "https://trello.com/"),
            Item("b-docs", "Contracts (Google Docs)", "URL", "https://docs.google.com/"),
            Item("b-drive", "Client agreements (Drive)", "URL", "https://drive.google.com/"),
            Item("b-log", "Logistics board", "URL", "https://www.notion.so/")
        )),
        Menu("web", "Web Stack", mutableListOf(
            Item("w-gh", "GitHub repositories", "URL", "https://github.com/"),
            Item("w-vercel", "Hosting: Vercel dashboard", "URL", "https://vercel.com/"),
            Item("w-netlify", "Hosting: Netlify dashboard", "URL", "https://app.netlify.com/"),
            Item("w-cf", "Custom domains (Cloudflare)", "URL", "https://dash.cloudflare.com/"),
            Item("w-sync", "Automated cloud sync settings", "FUNCTION", "sync_settings")
        )),
        Menu("ai", "AI Agents", mutableListOf(
            Item("a-load", "Load Model…", "FUNCTION", "load_model"),
            Item("a-del", "Delete Local Weights…", "FUNCTION", "delete_weights"),
            Item("a-api", "Connect API Endpoint…", "FUNCTION", "connect_api"),
            Item("a-gem", "Share to Gemini", "FUNCTION", "share_gemini"),
            Item("a-gpt", "Share to ChatGPT", "FUNCTION", "share_chatgpt"),
            Item("a-revoke", "Revoke all permissions", "FUNCTION", "revoke")
        ))
    )

    /**
     * Changing this key would make load find nothing and return the defaults.
     */
    companion object { private const val KEY = "menus_v1" }
}
