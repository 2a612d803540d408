/*
 * Holds the keyword lists and file paths that EmulatorDetectionPlugin scans, plus two helpers it
 * calls: a keyword matcher that works on lowercased values and a getprop reader.
 */
package app.detection

import java.io.BufferedReader
import java.io.InputStreamReader

object EmulatorChecks {
    val emulatorKeywords = listOf("sdk", "google_sdk", "emulator", "generic", "goldfish")
    val genymotionKeywords = listOf("genymotion", "genymobile")
    val emulatorFiles = listOf(
        "/system/bin/qemu-props",
        "/dev/socket/qemud",
        "/dev/qemu_pipe",
    )

    /**
     * "sdk" and "generic" match only the whole word or a prefixed form, so "sdk_gphone_x86" hits
     * "sdk" but "mysdk" does not; every other keyword matches as any substring.
     */
    fun matchesEmulatorKeyword(value: String, keyword: String): Boolean {
        val lowerValue = value.lowercase()
        return when (keyword) {
            "sdk" -> lowerValue == "sdk" || lowerValue.contains("google_sdk") || lowerValue.startsWith("sdk_")
            "generic" -> lowerValue == "generic" || lowerValue.startsWith("generic_") || lowerValue.contains("generic_x86")
            else -> lowerValue.contains(keyword)
        }
    }

    /**
     * Runs getprop and returns its trimmed output, or null when the output is empty or the command
     * throws.
     */
    fun getSystemProperty(name: String): String? {
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("getprop", name))
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            val value = reader.use { it.readText() }.trim()
            process.waitFor()
            value.ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }
}
