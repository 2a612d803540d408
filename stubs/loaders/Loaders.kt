// Stands in for a media library's extension loader and a font-loading library's failure task, under names no registry serves.
package loaders

import compat.FontCallback
import java.lang.reflect.Constructor
import parsers.Extractor

/** Hands a failed font request's reason to the callback. */
class FailureRunnable(private val callback: FontCallback, private val reason: Int) : Runnable {
    override fun run() = callback.onTypefaceRequestFailed(reason)
}

/** Finds an optional extractor class by name; throws ClassNotFoundException when it is absent. */
class ExtensionLoader(private val className: String, private vararg val parameterTypes: Class<*>) {
    fun getConstructor(): Constructor<*> =
        Class.forName(className).asSubclass(Extractor::class.java).getConstructor(*parameterTypes)
}
