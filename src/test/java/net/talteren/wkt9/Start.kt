package net.talteren.wkt9

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example: types -Dkeys into a -Dfield of -Dpackage through WKT9 and prints the result.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val keyboard = Keyboard(
            Keyboard.fields.getValue(System.getProperty("field") ?: "text"),
            System.getProperty("package") ?: "com.example.app"
        )
        keyboard.type(System.getProperty("keys") ?: "4 3 5 5 6")
        println(keyboard.report())
    }
}
