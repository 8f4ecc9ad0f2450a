/*
 * Declares the Room database that holds the Word and Setting tables and hands out one shared
 * instance. getInstance builds the database lazily while holding a lock on the companion object.
 * On a schema version change, Room drops and recreates the tables instead of migrating them.
 */
package net.talteren.wkt9.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import net.talteren.wkt9.dao.SettingDao
import net.talteren.wkt9.dao.WordDao
import net.talteren.wkt9.entity.Setting
import net.talteren.wkt9.entity.Word

/**
 * The actual DB
 */
@Database(
    entities = [
        Word::class,
        Setting::class
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Expose DAOs to controllers
     */
    abstract fun getWordDao(): WordDao
    abstract fun getSettingDao(): SettingDao

    /**
     * Singleton support
     */
    companion object {
        /**
         * @Volatile makes writes to this field immediately visible to other threads
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // Both the null check and the assignment sit inside the lock, so two threads calling
            // at once cannot build two databases. Every call takes the lock, even after the
            // database exists.
            synchronized(this) {
                var instance = INSTANCE

                if (instance == null) {
                    // Using applicationContext keeps the singleton from holding on to a
                    // shorter-lived context.
                    instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "wkt9_db"
                    )
                        .fallbackToDestructiveMigration()
                        .build()
                    INSTANCE = instance
                }

                return instance
            }
        }
    }
}
