package net.talteren.wkt9.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

import net.talteren.wkt9.dao.SettingDao

/**
 * A named value, such as the flag that the word list is loaded.
 */
@Entity(tableName = "Setting")
data class Setting(
    @PrimaryKey
    var key: String,
    var value: String
) {
    companion object {
        /**
         * Stores the value, replacing any earlier one under that key.
         */
        suspend fun set(key: String, value: String, settingDao: SettingDao) {
            settingDao.insert(Setting(key, value))
        }
    }
}
