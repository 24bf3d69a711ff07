/*
 * Wraps ShortcutDao so that each one-shot read or write runs on the injected dispatcher, which is
 * IO by default. observeAll passes the DAO's live Flow through unchanged.
 */
package com.dorbevia.launcher.data

import android.content.Context
import com.dorbevia.launcher.model.ShortcutNode
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class ShortcutRepository(
    context: Context,
    private val io: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Gets the DAO through AppDatabase.get, so every repository shares one database instance.
     */
    private val dao = AppDatabase.get(context).shortcutDao()

    val observeAll: Flow<List<ShortcutNode>> = dao.observeAll()

    suspend fun getAll(): List<ShortcutNode> = withContext(io) { dao.getAll() }

    /**
     * Uses the REPLACE insert, so saving both creates new rows and overwrites existing ones.
     */
    suspend fun save(node: ShortcutNode): Long = withContext(io) { dao.upsert(node) }

    suspend fun update(node: ShortcutNode) = withContext(io) { dao.update(node) }

    suspend fun delete(node: ShortcutNode) = withContext(io) { dao.delete(node) }
}
