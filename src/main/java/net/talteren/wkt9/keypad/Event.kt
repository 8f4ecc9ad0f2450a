package net.talteren.wkt9.keypad

/**
 * The moment of a key press that a mapping answers: the first down, its repeats, the long press,
 * and the release after a short or a long press.
 */
enum class Event {
    keyDown,
    keyDownRepeat,
    keyLongDown,
    afterShortDown,
    afterLongDown
}
