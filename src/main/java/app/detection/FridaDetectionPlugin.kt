/*
 * Answers "detectFrida" calls by gathering indicator strings from four sources in order: listening
 * sockets in /proc/net/tcp and tcp6, loopback connection attempts to FridaConstants.ports, known
 * file paths, and process command lines from /proc and ps. ProcLineHandler parses each line of
 * both the socket tables and the ps output, appending into the list it is given. Detection is true
 * when any indicator exists.
 */
package app.detection

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

class FridaDetectionPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.example.jia/frida_detection")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method != "detectFrida") {
            result.notImplemented()
            return
        }

        val indicators = mutableListOf<String>()

        // 1. /proc/net/tcp parsing
        val procNetIndicators = mutableListOf<String>()
        for (tcpPath in listOf("/proc/net/tcp", "/proc/net/tcp6")) {
            val file = File(tcpPath)
            // An unreadable table is skipped silently, so restricted /proc access yields no socket
            // indicators rather than an error.
            if (file.canRead()) {
                try {
                    BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8))
                        .forEachLine(ProcLineHandler(1, procNetIndicators))
                } catch (e: Exception) {
                    // Skip if we can't read
                }
            }
        }
        // distinct() collapses repeats, such as one port listed in both tcp and tcp6.
        indicators.addAll(procNetIndicators.distinct())

        // 2. Port connectivity check, off the main thread where Android refuses network calls
        val connectIndicators = mutableListOf<String>()
        // join() blocks the method call until every port has been tried, each for up to 120 ms. It
        // also makes the worker's additions to connectIndicators visible before they are read
        // below.
        thread {
            for (port in FridaConstants.ports) {
                try {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress("127.0.0.1", port), 120)
                        connectIndicators.add("frida_port_connect:$port")
                    }
                } catch (e: Exception) {
                    // Connection failed — port not open
                }
            }
        }.join()
        indicators.addAll(connectIndicators)

        // 3. Frida file detection
        val fileIndicators = mutableListOf<String>()
        for (filePath in FridaConstants.fridaFiles) {
            if (File(filePath).exists()) {
                fileIndicators.add("frida_file:$filePath")
            }
        }
        indicators.addAll(fileIndicators)

        // 4. Process detection
        val processIndicators = mutableListOf<String>()

        // 4a. Scan /proc/[pid]/cmdline
        val procDir = File("/proc")
        // Only all-digit entries are process directories; when list() returns null, the scan is
        // skipped.
        procDir.list()?.forEach { entry ->
            if (!entry.all { it.isDigit() }) return@forEach
            val cmdlineFile = File(procDir, "$entry/cmdline")
            if (!cmdlineFile.canRead()) return@forEach
            try {
                // cmdline separates arguments with NUL bytes, which become spaces before the
                // case-insensitive match.
                val cmdline = cmdlineFile.reader().use { it.readText() }
                    .replace('\u0000', ' ')
                    .trim()
                if (cmdline.contains("frida", ignoreCase = true)) {
                    // Each matching process ID adds its own indicator.
                    processIndicators.add("frida_process:proc/$entry")
                }
            } catch (e: Exception) {
                // Skip unreadable processes
            }
        }

        // 4b. Shell ps -A
        try {
            val process = Runtime.getRuntime().exec(arrayOf("ps", "-A"))
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            // Mode 0 adds the same "frida_process:ps" string for every matching line, and the
            // distinct() below reduces these to one.
            reader.forEachLine(ProcLineHandler(0, processIndicators))
            process.waitFor()
        } catch (e: Exception) {
            // ps command failed — ignore
        }
        indicators.addAll(processIndicators.distinct())

        val detected = indicators.isNotEmpty()
        // Reasons keep source order: socket table, connect, file, then process hits.
        val arguments = mapOf(
            "detected" to detected,
            "reasons" to indicators,
        )
        result.success(arguments)
    }
}
