/*
 * Checks the three detection plug-ins only through their method channels under Robolectric. Device
 * state is faked through static Build fields, the shadow package manager and a real loopback
 * listener. call() sends over the shared messenger and turns the Result into a plain value.
 * reasons() adds a check that a reply's boolean flag agrees with whether any reasons were given.
 * Plug-ins are attached before and detached after every test, so each test starts with all three
 * handlers registered.
 */
package app.detection

import android.content.pm.PackageInfo
import android.os.Build
import android.os.Looper
import android.os.NetworkOnMainThreadException
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.LocalMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DetectionPluginsTest {
    private val messenger = LocalMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
    private val plugins = listOf<FlutterPlugin>(RootDetectionPlugin(), EmulatorDetectionPlugin(), FridaDetectionPlugin())

    @Before
    fun attach() = plugins.forEach { it.onAttachedToEngine(binding) }

    @After
    fun detach() = plugins.forEach { it.onDetachedFromEngine(binding) }

    private fun call(channel: String, method: String): Any? {
        // "no reply" survives only if no Result method ran before send returned; this tells a
        // missing answer apart from notImplemented and from success, both of which can leave null.
        var reply: Any? = "no reply"
        messenger.send("com.example.jia/$channel", MethodCall(method), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = null }
        })
        return reply
    }

    private fun reasons(channel: String, method: String, flag: String): List<*> {
        val reply = call(channel, method) as Map<*, *>
        val reasons = reply["reasons"] as List<*>
        // A report with reasons must have the flag true, and one without reasons must have it
        // false.
        assertEquals(reasons.isNotEmpty(), reply[flag])
        return reasons
    }

    @Test
    fun rootPackageInstalledIsReported() {
        val packageInfo = PackageInfo().apply { packageName = "com.topjohnwu.magisk" }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(packageInfo)
        // TAGS holds two comma-joined tags, and the test-keys part is expected as its own reason.
        ReflectionHelpers.setStaticField(Build::class.java, "TAGS", "release-keys,test-keys")
        val reasons = reasons("root_detection", "detectRoot", "isRooted")
        assertTrue(reasons.toString(), reasons.containsAll(listOf("root_app:com.topjohnwu.magisk", "build_tags:test-keys")))
        // Only magisk is installed, so no root_app reason for an eu. package may appear.
        assertTrue(reasons.none { it.toString().startsWith("root_app:eu.") })
    }

    @Test
    fun emulatorBuildFieldsAreReported() {
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "sdk_gphone64_x86_64")
        ReflectionHelpers.setStaticField(Build::class.java, "HARDWARE", "goldfish")
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Google")
        // DEVICE and PRODUCT hold values that only resemble emulator markers and must not be
        // reported.
        ReflectionHelpers.setStaticField(Build::class.java, "DEVICE", "mydevice")
        ReflectionHelpers.setStaticField(Build::class.java, "PRODUCT", "genericx")
        val reasons = reasons("emulator_detection", "detectEmulator", "isEmulator")
        assertTrue(reasons.toString(), reasons.containsAll(listOf("build_model:sdk", "build_hardware:goldfish", "google_emulator_combo")))
        // "generic" matches only as a whole word or prefix with an underscore.
        assertTrue(reasons.none { it == "build_product:generic" || it.toString().startsWith("build_device") })
    }

    @Test
    fun fridaPortListenerIsReported() {
        // As Android's strict mode does, a socket connect on the main thread throws.
        val proxies = ProxySelector.getDefault()
        // The previous default is saved above and restored in finally, so later tests in the same
        // JVM connect as before.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (Looper.getMainLooper().isCurrentThread) throw NetworkOnMainThreadException() else listOf(Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        try {
            // The listener stays open during the call, so both a connect reason and a listening
            // reason are expected for the same port; use closes it afterwards.
            ServerSocket(FridaConstants.ports[0], 1, InetAddress.getLoopbackAddress()).use {
                val reasons = reasons("frida_detection", "detectFrida", "detected")
                assertTrue(reasons.toString(), reasons.contains("frida_port_connect:${FridaConstants.ports[0]}"))
                assertTrue(reasons.toString(), reasons.contains("frida_port_listening:${FridaConstants.ports[0]}"))
            }
        } finally {
            ProxySelector.setDefault(proxies)
        }
    }

    @Test
    fun unknownMethodsAndDetachedChannelsAreNotImplemented() {
        for (channel in listOf("root_detection", "emulator_detection", "frida_detection")) {
            // Each plug-in answers an unknown method with notImplemented, which call() maps to
            // null.
            assertEquals(null, call(channel, "detectEverything"))
        }
        // Detaching only the root plug-in must leave its channel without a report, so the same
        // call now returns null.
        plugins[0].onDetachedFromEngine(binding)
        assertEquals(null, call("root_detection", "detectRoot"))
    }
}
