/*
 * Line callback for forEachLine. In mode 0 it flags ps lines that contain "frida"; in any other
 * mode it reads the local port of a /proc/net/tcp row and flags it if FridaConstants.ports has it.
 */
package app.detection

class ProcLineHandler(
    private val mode: Int, // 0 = ps output lines, otherwise /proc/net/tcp lines
    private val reasons: MutableList<String>,
) : (String) -> Unit {
    override fun invoke(line: String) {
        when (mode) {
            0 -> {
                if (line.contains("frida", ignoreCase = true)) {
                    reasons.add("frida_process:ps")
                }
            }
            else -> {
                if (line.startsWith("sl")) return
                val parts = line.trim().split(Regex("\\s+"))
                if (parts.size < 2) return
                val localField = parts[1]
                // The port is the hex after the last colon: "0100007F:1F90" gives "1F90", which is
                // 8080. A header row that reaches this point fails to parse and returns.
                val portHex = localField.substringAfterLast(':')
                val port = portHex.toIntOrNull(16) ?: return
                if (port in FridaConstants.ports) {
                    reasons.add("frida_port_listening:$port")
                }
            }
        }
    }
}
