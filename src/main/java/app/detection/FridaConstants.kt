package app.detection

object FridaConstants {
    // frida-server listens on 27042 by default; 27043 is its second default port.
    val ports = listOf(27042, 27043)

    // Where a frida-server binary is usually pushed on a device.
    val fridaFiles = listOf(
        "/data/local/tmp/frida-server",
        "/data/local/tmp/re.frida.server",
        "/system/bin/frida-server",
        "/system/xbin/frida-server",
        "/sbin/frida-server",
    )
}
