/*
 * Holds the su paths, magiskPaths and package names that RootDetectionPlugin probes, plus a
 * getprop reader for its system property checks.
 */
package app.detection

import java.io.BufferedReader
import java.io.InputStreamReader

object RootChecks {
    val suBinaryPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su",
        "/vendor/bin/su", "/data/local/xbin/su", "/data/local/bin/su", "/su/bin/su",
    )
    val magiskPaths = listOf("/data/adb/magisk", "/sbin/.magisk", "/cache/.magisk")
    val rootPackages = listOf(
        "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
        "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su",
        "com.kingroot.kinguser", "com.kingo.root",
    )

    /**
     * Returns getprop's trimmed output, or null when that output is empty or the command throws,
     * so callers check for null before comparing with the expected value.
     */
    fun getRootProperty(name: String): String? {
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
