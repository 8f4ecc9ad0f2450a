package net.talteren.wkt9.keypad

/**
 * The last key code seen and how many events of it came in a row.
 */
data class KeyEventStat(var keyCode: Int, var repeats: Int)
