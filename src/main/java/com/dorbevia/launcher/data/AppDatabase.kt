/*
 * Room database holding the shortcut, deck, dock and menu tables, which hands out their DAOs
 * through one process-wide instance.
 */
package com.dorbevia.launcher.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.dorbevia.launcher.DeckDao
import com.dorbevia.launcher.DeckItemEntity
import com.dorbevia.launcher.DockDao
import com.dorbevia.launcher.DockEntity
import com.dorbevia.launcher.MenuDao
import com.dorbevia.launcher.MenuItemEntity
import com.dorbevia.launcher.model.ShortcutNode

@Database(
    entities = [ShortcutNode::class, DeckItemEntity::class, DockEntity::class, MenuItemEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun shortcutDao(): ShortcutDao
    abstract fun deckDao(): DeckDao
    abstract fun dockDao(): DockDao
    abstract fun menuDao(): MenuDao

    companion object {
        /**
         * Volatile, so a write made by one thread inside the lock is visible to other threads on
         * the unlocked fast path.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "mindmap_launcher.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
