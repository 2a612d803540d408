/*
 * Answers "detectEmulator" calls on a method channel by running four groups of checks in order:
 * Build fields against keywords, manufacturer patterns, known file paths, and getprop values. Each
 * hit appends a reason string, and the device counts as an emulator when any reason exists. All
 * checks run synchronously on the calling thread, including the getprop subprocesses. The result
 * map carries the boolean and the de-duplicated reasons.
 */
package app.detection

import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File

class EmulatorDetectionPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.example.jia/emulator_detection")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Any other method name gets notImplemented, and no checks run.
        if (call.method != "detectEmulator") {
            result.notImplemented()
            return
        }

        val reasons = mutableListOf<String>()

        // 1. Build property checks (MODEL, DEVICE, PRODUCT, HARDWARE, FINGERPRINT)
        val buildChecks = mapOf(
            "MODEL" to (Build.MODEL ?: ""),
            "DEVICE" to (Build.DEVICE ?: ""),
            "PRODUCT" to (Build.PRODUCT ?: ""),
            "HARDWARE" to (Build.HARDWARE ?: ""),
            "FINGERPRINT" to (Build.FINGERPRINT ?: ""),
        )
        // Every field is tested against every keyword, so one value can yield several reasons;
        // PRODUCT "google_sdk" gives both "build_product:sdk" and "build_product:google_sdk".
        for ((propName, propValue) in buildChecks) {
            for (keyword in EmulatorChecks.emulatorKeywords) {
                if (EmulatorChecks.matchesEmulatorKeyword(propValue, keyword)) {
                    reasons.add("build_${propName.lowercase()}:$keyword")
                }
            }
        }

        // 2. Manufacturer checks (Genymotion + Google-model combo)
        val manufacturerChecks = mutableListOf<String>()
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase()
        for (keyword in EmulatorChecks.genymotionKeywords) {
            if (manufacturer.contains(keyword)) {
                manufacturerChecks.add("manufacturer:$keyword")
            }
        }
        // Google as manufacturer is not a reason on its own; one of these substrings must also
        // appear in MODEL, PRODUCT or DEVICE, and the break adds the combo reason at most once.
        if (manufacturer.contains("google")) {
            val googleEmulatorModels = listOf("sdk", "google_sdk", "emulator", "ranchu", "goldfish", "gphone")
            val lowerModel = (Build.MODEL ?: "").lowercase()
            val lowerProduct = (Build.PRODUCT ?: "").lowercase()
            val lowerDevice = (Build.DEVICE ?: "").lowercase()
            for (fp in googleEmulatorModels) {
                if (lowerModel.contains(fp) || lowerProduct.contains(fp) || lowerDevice.contains(fp)) {
                    manufacturerChecks.add("google_emulator_combo")
                    break
                }
            }
        }
        reasons.addAll(manufacturerChecks)

        // 3. Emulator file checks
        val fileChecks = mutableListOf<String>()
        for (filePath in EmulatorChecks.emulatorFiles) {
            if (File(filePath).exists()) {
                fileChecks.add("emulator_file:$filePath")
            }
        }
        // A marker file at this path makes the plugin report an emulator even on real hardware,
        // since any single reason sets isEmulator.
        val simFile = File("/sdcard/jia-emulator-simulate")
        if (simFile.exists()) {
            fileChecks.add("emulator_simulate:/sdcard/jia-emulator-simulate")
        }
        reasons.addAll(fileChecks)

        // 4. System property checks
        val propChecks = mutableListOf<String>()
        val qemuProp = EmulatorChecks.getSystemProperty("ro.kernel.qemu")
        // getSystemProperty returns null on empty output or failure, so a missing property adds
        // nothing.
        if (qemuProp != null && qemuProp == "1") {
            propChecks.add("ro.kernel.qemu=1")
        }
        val productDeviceProp = EmulatorChecks.getSystemProperty("ro.product.device")
        if (productDeviceProp != null) {
            for (keyword in EmulatorChecks.emulatorKeywords) {
                if (EmulatorChecks.matchesEmulatorKeyword(productDeviceProp, keyword)) {
                    propChecks.add("ro.product.device:$keyword")
                }
            }
        }
        val hardwareProp = EmulatorChecks.getSystemProperty("ro.hardware")
        if (hardwareProp != null) {
            val lowerHardware = hardwareProp.lowercase()
            val emulatorHardware = listOf("goldfish", "ranchu", "qemu")
            // This tests the whole lowercased value for an exact match, not a substring, so
            // "ranchu_x" would not count; the reason keeps the property's original casing.
            if (emulatorHardware.contains(lowerHardware)) {
                propChecks.add("ro.hardware:$hardwareProp")
            }
        }
        reasons.addAll(propChecks)

        // Determine isEmulator
        val isEmulator = reasons.isNotEmpty()

        // distinct() keeps the first occurrence of each reason, in check order.
        val arguments = mapOf(
            "isEmulator" to isEmulator,
            "reasons" to reasons.distinct(),
        )
        result.success(arguments)
    }
}
