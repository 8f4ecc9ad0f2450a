/*
 * Each input mode carries a drawable resource id as its icon.
 */
package net.talteren.wkt9.inputmode

import net.talteren.wkt9.R

enum class InputMode(val icon: Int) {
    Word(R.drawable.word_en_us_cap),
    Letter(R.drawable.alpha_en_us_cap),
    Number(R.drawable.numeric_en_us_num),
    Idle(R.drawable.wkt9)
}
