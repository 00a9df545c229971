/*
 * One country of the catalog: its two-letter code, its name and the flag emoji made of the code's
 * regional-indicator letters.
 */
package com.dallatia.worldwave

data class Country(val code: String, val name: String) {
    val flag: String
        get() = code.uppercase().map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
}
