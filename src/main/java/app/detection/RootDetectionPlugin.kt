/*
 * Answers "detectRoot" calls by running five groups of checks in order: su binary paths,
 * magiskPaths, a which su lookup, installed package lookups through the application context, and
 * system properties plus Build.TAGS. Each hit appends a reason, and the device counts as rooted
 * when any reason exists. Everything runs synchronously on the calling thread, including the
 * subprocesses.
 */
package app.detection

import android.content.Context
import android.content.pm.PackageManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

class RootDetectionPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var appContext: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The context is set before the handler is registered, so no call can reach onMethodCall
        // while appContext is still uninitialised.
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.example.jia/root_detection")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method != "detectRoot") {
            result.notImplemented()
            return
        }

        val context = appContext
        val reasons = mutableListOf<String>()

        // 1. su binary paths
        for (suPath in RootChecks.suBinaryPaths) {
            if (File(suPath).exists()) {
                reasons.add("su_binary:$suPath")
            }
        }

        // 2. magisk files
        for (magiskPath in RootChecks.magiskPaths) {
            if (File(magiskPath).exists()) {
                reasons.add("magisk_path:$magiskPath")
            }
        }

        // 3. which su
        try {
            val process = Runtime.getRuntime().exec(arrayOf("which", "su"))
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            val path = reader.use { it.readText() }.trim()
            process.waitFor()
            // When su is not on the path the output is empty, and a missing which command throws;
            // neither case adds a reason.
            if (path.isNotEmpty()) {
                reasons.add("which_su:$path")
            }
        } catch (e: Exception) {
            // Command failed — ignore
        }

        // 4. packages
        for (packageName in RootChecks.rootPackages) {
            try {
                // From TIRAMISU on, the PackageInfoFlags overload is used; older releases take the
                // int flags form.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(
                        packageName,
                        PackageManager.PackageInfoFlags.of(0),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageInfo(packageName, 0)
                }
                // This is reached only when getPackageInfo returns, meaning the package is visible
                // as installed; NameNotFoundException is the only exception caught.
                reasons.add("root_app:$packageName")
            } catch (e: PackageManager.NameNotFoundException) {
                // Not installed — ignore
            }
        }

        // 5. system properties
        val roDebuggable = RootChecks.getRootProperty("ro.debuggable")
        // Only the exact strings "1" and "0" count here; any other value is ignored.
        if (roDebuggable != null && roDebuggable == "1") {
            reasons.add("ro.debuggable=1")
        }
        val roSecure = RootChecks.getRootProperty("ro.secure")
        if (roSecure != null && roSecure == "0") {
            reasons.add("ro.secure=0")
        }
        val tags = android.os.Build.TAGS ?: ""
        // Matches case-insensitively anywhere in the tags, so "release-keys,test-keys" also
        // counts.
        if (tags.contains("test-keys", ignoreCase = true)) {
            reasons.add("build_tags:test-keys")
        }

        // Determine isRooted
        val isRooted = reasons.isNotEmpty()

        val arguments = mapOf(
            "isRooted" to isRooted,
            "reasons" to reasons,
        )
        result.success(arguments)
    }
}
