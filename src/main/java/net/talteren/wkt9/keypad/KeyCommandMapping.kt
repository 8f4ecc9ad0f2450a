package net.talteren.wkt9.keypad

import net.talteren.wkt9.inputmode.InputMode

/**
 * A command of a key and the conditions under which it applies; a null condition matches any
 * value. With overrideConsume, consume decides whether the key event is consumed.
 */
data class KeyCommandMapping(
    val events: List<Event>,
    val modes: List<InputMode>,
    val command: Command? = null,
    val packageNames: List<String>? = null,
    val alt: Boolean? = null,
    val ctrl: Boolean? = null,
    val repeatCount: Int? = null,
    val overrideConsume: Boolean = false,
    val consume: Boolean? = null
)

class KeyCommandMappings(private val mappings: List<KeyCommandMapping>) {
    /**
     * The mappings that apply, in their order.
     */
    fun match(
        event: Event,
        mode: InputMode,
        packageName: String?,
        alt: Boolean,
        ctrl: Boolean,
        repeatCount: Int = 0
    ): List<KeyCommandMapping> = mappings.filter {
        event in it.events && mode in it.modes &&
            (it.packageNames == null || packageName in it.packageNames) &&
            (it.alt == null || it.alt == alt) &&
            (it.ctrl == null || it.ctrl == ctrl) &&
            (it.repeatCount == null || it.repeatCount == repeatCount)
    }

    fun hasLongDownMapping(mode: InputMode): Boolean =
        mappings.any { Event.keyLongDown in it.events && mode in it.modes && it.command != null }
}
