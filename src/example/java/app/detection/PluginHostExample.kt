/*
 * Hosts the root, emulator and Frida detection plug-ins as a Flutter engine would, but inside a
 * Robolectric JVM where device state can be faked. Build fields and installed packages are written
 * first, before any plug-in is attached or called. Then all three plug-ins attach to one binding,
 * and its messenger carries each call. Every reply is printed through a Result callback, and the
 * plug-ins are detached at the end.
 */
package app.detection

import android.content.pm.PackageInfo
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.LocalMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Does the Flutter engine's part under Robolectric: attaches the three plug-ins, calls each channel
 * and prints the replies. What a device would hold comes from -D properties:
 * device.MODEL, device.DEVICE, device.PRODUCT, device.HARDWARE, device.FINGERPRINT,
 * device.MANUFACTURER, device.TAGS (Build fields) and device.packages (installed, comma-separated).
 */
@RunWith(RobolectricTestRunner::class)
class PluginHostExample {
    @Test
    fun run() {
        for (field in listOf("MODEL", "DEVICE", "PRODUCT", "HARDWARE", "FINGERPRINT", "MANUFACTURER", "TAGS")) {
            // Build's fields are static, so they are overwritten by reflection; a field with no
            // matching property keeps Robolectric's value.
            System.getProperty("device.$field")?.let { ReflectionHelpers.setStaticField(Build::class.java, field, it) }
        }
        val context = RuntimeEnvironment.getApplication()
        // Names are split on commas, blank entries are dropped and each name is trimmed, so "a,
        // ,b" installs a and b.
        System.getProperty("device.packages")?.split(',')?.filter { it.isNotBlank() }?.forEach { name ->
            shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = name.trim() })
        }

        val messenger = LocalMessenger()
        val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)
        val plugins = listOf<FlutterPlugin>(RootDetectionPlugin(), EmulatorDetectionPlugin(), FridaDetectionPlugin())
        plugins.forEach { it.onAttachedToEngine(binding) }
        // The last pair asks the root channel for a method it does not handle, so its printed line
        // shows notImplemented.
        val calls = listOf(
            "root_detection" to "detectRoot",
            "emulator_detection" to "detectEmulator",
            "frida_detection" to "detectFrida",
            "root_detection" to "detectSomethingElse",
        )
        for ((channel, method) in calls) {
            messenger.send("com.example.jia/$channel", MethodCall(method), object : MethodChannel.Result {
                override fun success(result: Any?) = println("$channel.$method -> $result")
                override fun notImplemented() = println("$channel.$method -> notImplemented")
            })
        }
        plugins.forEach { it.onDetachedFromEngine(binding) }
    }
}
