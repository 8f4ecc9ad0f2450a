/*
 * Room entity for the Word table, indexed on the code column.
 */
package net.talteren.wkt9.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "Word",
    indices = [
        Index(value = ["code"])
    ]
)
data class Word(
    var word: String,
    var code: String,
    var length: Int,
    var weight: Int,
    var locale: String
) {
    /**
     * id stays 0 until Room assigns a value on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}
