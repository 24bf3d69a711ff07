/*
 * Sends requests to a chat API and turns every outcome, failures included, into a Reply whose text
 * is shown as is, so callers never have to catch anything. testEndpoint asks for the model list
 * and chat posts a two-message conversation. Both go through call, which does the HTTP exchange on
 * the IO dispatcher and hands a 2xx body to a per-request parser.
 */
package com.dorbevia.launcher

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Client of an OpenAI-style chat API: {endpoint}/models and {endpoint}/chat/completions. */
object AiChatManager {
    class Reply(val text: String)

    /**
     * Sent as a GET because no body is passed. A missing "data" array becomes empty, so the text
     * ends in "none listed". For example, data [{id:"a"},{id:"b"}] gives "Endpoint OK. Models: a,
     * b".
     */
    suspend fun testEndpoint(endpoint: String, key: String): Reply = call(endpoint, "models", key, null) { body ->
        val models = JSONObject(body).optJSONArray("data") ?: JSONArray()
        val ids = (0 until models.length()).map { models.getJSONObject(it).optString("id") }
        "Endpoint OK. Models: ${ids.joinToString(", ").ifEmpty { "none listed" }}"
    }

    suspend fun chat(endpoint: String, key: String, text: String, agentMode: Boolean, model: String): Reply {
        // agentMode only chooses which system message goes first; the user text is always the
        // second message.
        val system = if (agentMode) "You are an agent on the user's launcher. Plan and carry out the task step by step."
        else "You are a search assistant. Answer briefly and name your sources."
        val request = JSONObject().put("model", model).put("messages", JSONArray()
            .put(JSONObject().put("role", "system").put("content", system))
            .put(JSONObject().put("role", "user").put("content", text)))
        // Only the first choice's message content is returned. A missing field throws inside
        // call's try and comes back as an "Error: …" reply.
        return call(endpoint, "chat/completions", key, request.toString()) { body ->
            JSONObject(body).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
        }
    }

    private suspend fun call(endpoint: String, path: String, key: String, post: String?, read: (String) -> String): Reply =
        withContext(Dispatchers.IO) {
            try {
                // Trimming the slash makes both "…/v1" and "…/v1/" end up as "…/v1/models".
                val conn = URL(endpoint.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000; conn.readTimeout = 60000
                // With an empty key no Authorization header is sent at all, and the dashboard test
                // expects HTTP 401 from its server in that case.
                if (key.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $key")
                if (post != null) {
                    conn.requestMethod = "POST"; conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(post.toByteArray()) }
                }
                val code = conn.responseCode
                // errorStream can be null, and then the body falls back to "".
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
                conn.disconnect()
                // Error bodies are cut to 200 characters. trim drops the trailing space when the
                // body is empty, so the result is just "Error: HTTP 401".
                Reply(if (code in 200..299) read(body) else "Error: HTTP $code ${body.take(200)}".trim())
            } catch (e: Exception) {
                // Covers a malformed URL, a timeout, a refused connection and a parser failure. A
                // message-less exception falls back to its class name.
                Reply("Error: ${e.message ?: e.javaClass.simpleName}")
            }
        }
}
