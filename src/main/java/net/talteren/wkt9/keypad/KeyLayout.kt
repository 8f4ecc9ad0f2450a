/*
 * Maps each keypad key to what it types. Keypad looks up a character's key in the letters table,
 * then that key's digit in the numeric table.
 */
package net.talteren.wkt9.keypad

/**
 * What each key types: its letters in a locale, or its digit.
 */
object KeyLayout {
    /**
     * No entry holds a space or a digit, so Keypad throws MissingLetterCode for any word that
     * contains one.
     */
    val en_US: Map<Key, String> = mapOf(
        Key.KEY_1 to ".,?!'-",
        Key.KEY_2 to "abc",
        Key.KEY_3 to "def",
        Key.KEY_4 to "ghi",
        Key.KEY_5 to "jkl",
        Key.KEY_6 to "mno",
        Key.KEY_7 to "pqrs",
        Key.KEY_8 to "tuv",
        Key.KEY_9 to "wxyz"
    )

    val numeric: Map<Key, Char> = mapOf(
        Key.KEY_0 to '0',
        Key.KEY_1 to '1',
        Key.KEY_2 to '2',
        Key.KEY_3 to '3',
        Key.KEY_4 to '4',
        Key.KEY_5 to '5',
        Key.KEY_6 to '6',
        Key.KEY_7 to '7',
        Key.KEY_8 to '8',
        Key.KEY_9 to '9'
    )
}
