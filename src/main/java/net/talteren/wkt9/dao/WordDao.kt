/*
 * Room queries that store, remove, look up and rank Word rows.
 */
package net.talteren.wkt9.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import net.talteren.wkt9.entity.Word

@Dao
interface WordDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg words: Word)

    @Query("DELETE FROM Word WHERE word = :word AND locale = :locale")
    fun delete(word: String, locale: String)

    /**
     * Returns null when no row matches both word and locale.
     */
    @Query("SELECT * FROM Word WHERE word = :word AND locale = :locale LIMIT 1")
    suspend fun selectWord(word: String, locale: String): Word?

    @Query("UPDATE Word SET weight = weight + 1 WHERE word = :word")
    suspend fun increaseWeight(word: String)

    /**
     * code is matched with LIKE, so % and _ in it act as wildcards. At most limit rows come back
     * (10 by default), highest weight first.
     */
    @Query("SELECT * FROM Word WHERE code LIKE :code ORDER BY weight DESC LIMIT :limit")
    suspend fun findCandidates(
        code: String,
        limit: Int = 10
    ): List<Word>
}
