// Stand-in for the Flutter engine's method channels: the engine is not served by a registry here.
// Calls travel in-process, from the host through the messenger to the handler set for a channel's name.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any? = null)

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Hands [call] to the handler of [channel]; with none set, the reply is notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result)
}

/** The engine's side of the messenger: the handlers by channel name. */
class LocalMessenger : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun notImplemented()
    }
}
