/*
 * Room access to Setting rows: insert replaces a conflicting row instead of failing, and getByKey
 * returns null when no row matches the key.
 */
package net.talteren.wkt9.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import net.talteren.wkt9.entity.Setting

@Dao
interface SettingDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(setting: Setting)

    @Delete
    suspend fun delete(setting: Setting)

    @Query("SELECT * FROM Setting WHERE `key` = :key ")
    suspend fun getByKey(key: String): Setting?
}
