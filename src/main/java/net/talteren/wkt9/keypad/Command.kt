package net.talteren.wkt9.keypad

/**
 * What a key mapping asks the active input handler to do.
 */
enum class Command {
    CAMERA,
    CAP_MODE,
    CHARACTER,
    DELETE,
    DIAL,
    INPUT_MODE,
    MOVE_CURSOR,
    NUMBER,
    RECORD,
    SPACE,
    TRANSCRIBE
}
