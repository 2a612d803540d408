/*
 * Checks the separate behaviours KeysetAdapter shows depending on the constructor that built it,
 * which its kind number records. The plain JUnit class covers JVM-only ones: event message
 * encoding, extractor loading by class name, type ids, flow collecting and a cached read-only map.
 * HelperAndroidRolesTest runs under Robolectric. It covers emoji deletion and marking, glyph
 * checks, typeface delivery through a Handler, resource wrapping and the fields each holder
 * constructor keeps.
 */
package crypto.keyset

import android.graphics.Typeface
import android.media.MediaCodec
import android.os.Handler
import android.os.Looper
import android.text.Selection
import android.text.SpannableStringBuilder
import android.view.KeyEvent
import android.widget.EditText
import callbacks.Callback
import compat.EmojiConfig
import compat.FontCallback
import deserialization.NotFoundClasses
import emoji.EmojiMetadata
import emoji.EmojiSpan
import emoji.GlyphChecker
import emoji.MetadataItem
import emojiwidget.EmojiEditableFactory
import emojiwidget.EmojiTextWatcher
import events.EventMessage
import executors.HandlerExecutor
import flow.UpstreamFlow
import flowimpl.AbortFlowException
import fontresults.TypefaceResult
import functions.FlowBlock
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import loaders.ExtensionLoader
import media.MediaListener
import media.MediaSource
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import parsers.Extractor
import reflect.ClassReference
import resources.BaseResourceFactory
import resources.ContextResource
import resources.Resource
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * A class ExtensionLoader can find by name; its one String constructor is filled in by the loader
 * test.
 */
class NamedExtractor(val name: String) : Extractor

class HelperRolesTest {
    private fun source(vararg values: Int, seen: MutableList<Int> = mutableListOf()): KeysetAdapter {
        val block: FlowBlock = { for (v in values) { seen.add(v); emit(v) } }
        // Kind 24 emits the block's values and then the upstream's, so source(1, 2) yields 1, 2,
        // -1.
        return KeysetAdapter(24, block, UpstreamFlow(flowOf(-1)))
    }

    private fun KeysetAdapter.values() = runBlocking { toList() }

    @Test
    fun encodeEventMessageLayout() {
        val adapter = KeysetAdapter(12)
        assertEquals(24, adapter.encodeEventMessage(EventMessage("ab", "v", 1, 2, byteArrayOf(7, 8, 9))).size)
        val bytes = adapter.encodeEventMessage(EventMessage("ab", null, 1, 258, byteArrayOf(7, 8, 9)))
        // The first string comes first, then its 0 terminator. A null second string is written as
        // an empty one, so only its 0 terminator appears. Next come two 8-byte big-endian numbers
        // (1, then 258 = 1·256 + 2) and the raw payload: 2 + 1 + 1 + 8 + 8 + 3 = 23 bytes; with
        // "v" it is 24.
        assertArrayEquals(byteArrayOf(97, 98, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 2, 7, 8, 9), bytes)
    }

    @Test
    fun createExtractorThroughTheLoader() {
        val name = NamedExtractor::class.java.name
        assertEquals("mp4", (KeysetAdapter(ExtensionLoader(name, String::class.java)).createExtractor("mp4") as NamedExtractor).name)
        // An unknown class name gives null; a known class with no no-argument constructor throws.
        assertNull(KeysetAdapter(ExtensionLoader("no.such.Extractor")).createExtractor())
        assertThrows(RuntimeException::class.java) { KeysetAdapter(ExtensionLoader(name)).createExtractor() }
    }

    @Test
    fun getTypeIdInFirstSeenOrder() {
        val adapter = KeysetAdapter(10)
        val ids = listOf(String::class.java, Int::class.java, String::class.java).map { adapter.getTypeId(ClassReference(it)) }
        // Ids are handed out 0, 1, ... in first-seen order, and a repeated class gets its earlier
        // id.
        assertEquals(listOf(0, 1, 0), ids)
        // A reference to an anonymous object's class throws NullPointerException instead of
        // getting an id.
        assertThrows(NullPointerException::class.java) { adapter.getTypeId(ClassReference(object {}.javaClass)) }
    }

    @Test
    fun collectKinds() {
        assertEquals(listOf(1, 2, -1), source(1, 2).values())
        val below3: suspend (Any?) -> Boolean = { (it as Int) < 3 }
        // Kind 25 drops values while below3 holds and passes everything after, including the later
        // 1 and the upstream -1.
        assertEquals(listOf(3, 1, -1), KeysetAdapter(25, source(1, 2, 3, 1), below3).values())
        val seen = mutableListOf<Int>()
        // Kind 0 passes values while below3 holds and stops at the first failure; seen shows that
        // the block ran up to 3 and never produced the last 1.
        assertEquals(listOf(1, 2), KeysetAdapter(0, source(1, 2, 3, 1, seen = seen), below3).values())
        assertEquals(listOf(1, 2, 3), seen)
    }

    @Test
    fun abortFromAnotherCollectorIsRethrown() {
        val foreign = AbortFlowException(Any())
        val block: FlowBlock = { throw foreign }
        val always: suspend (Any?) -> Boolean = { true }
        val adapter = KeysetAdapter(0, KeysetAdapter(24, block, UpstreamFlow(flowOf())), always)
        // An AbortFlowException from another collector must escape unchanged, not be swallowed as
        // this adapter's own stop.
        assertSame(foreign, assertThrows(AbortFlowException::class.java) { adapter.values() })
    }

    @Test
    fun asUnmodifiableMapCopiesOnce() {
        val adapter = KeysetAdapter(28)
        val map = adapter.data as HashMap<Any?, Any?>
        map["a"] = 1
        val snapshot = adapter.asUnmodifiableMap()
        map["b"] = 2
        // The snapshot is made on the first call and returned again afterwards, so the later put
        // of b is not in it.
        assertSame(snapshot, adapter.asUnmodifiableMap())
        assertEquals(mapOf("a" to 1), snapshot)
        assertThrows(UnsupportedOperationException::class.java) { (snapshot as MutableMap<Any?, Any?>)["c"] = 3 }
    }
}

@RunWith(RobolectricTestRunner::class)
class HelperAndroidRolesTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun backspace(cursor: Int, end: Int = cursor, rtl: Boolean = false, meta: Int = 0): String {
        val text = SpannableStringBuilder("ab\uD83D\uDE00cd")
        text.setSpan(EmojiSpan(), 2, 4, 0)
        Selection.setSelection(text, cursor, end)
        val event = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, meta)
        return "${KeysetAdapter.handleBackspace(text, event, rtl)}:$text"
    }

    @Test
    fun backspaceDeletesTheWholeEmoji() {
        // With the cursor right after the emoji, one backspace removes both of its chars and
        // returns true.
        assertEquals("true:abcd", backspace(4))
    }

    @Test
    fun backspaceDirectionRangesAndModifiers() {
        // In right-to-left mode, the cursor just before the emoji deletes it. The other side, a
        // selected range or a held modifier leaves the text unchanged and returns false.
        assertEquals("true:abcd", backspace(2, rtl = true))
        val untouched = "false:ab\uD83D\uDE00cd"
        for (other in listOf(backspace(2), backspace(4, rtl = true), backspace(2, 4), backspace(4, meta = KeyEvent.META_SHIFT_ON))) {
            assertEquals(untouched, other)
        }
    }

    @Test
    fun editTextHelperWatcherAndSharedFactory() {
        val first = EditText(context)
        val second = EditText(context)
        val adapter = KeysetAdapter(first)
        assertTrue(shadowOf(first).watchers.contains(adapter.extra as EmojiTextWatcher))
        val factory = EmojiEditableFactory.instance!!
        KeysetAdapter(second)
        for (view in listOf(first, second)) assertSame(factory, ReflectionHelpers.getField(view, "mEditableFactory"))
        // Typed piece by piece: letters, a rocket, a flag whose second indicator comes later.
        for (piece in listOf("go", "\uD83D\uDE80", "!", "\uD83C\uDDEB", "\uD83C\uDDF7")) first.text.append(piece)
        val text = first.text
        fun marked() = text.getSpans(0, text.length, EmojiSpan::class.java).map { text.getSpanStart(it) to text.getSpanEnd(it) }.sortedBy { it.first }
        // "go" is 0..2, the rocket 2..4, "!" 4..5 and the flag 5..9; the flag is marked as one
        // span over both indicators.
        assertEquals(listOf(2 to 4, 5 to 9), marked())
        Selection.setSelection(text, 4)
        assertTrue(KeysetAdapter.handleBackspace(text, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL), false))
        assertEquals("go!\uD83C\uDDEB\uD83C\uDDF7", text.toString())
        // Deleting the rocket removes its span and shifts the flag's span back by 2.
        assertEquals(listOf(3 to 7), marked())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun hasGlyphAsksThePaintOnce() {
        val adapter = KeysetAdapter(NotFoundClasses(), EmojiConfig(), GlyphChecker())
        fun metadata() = EmojiMetadata(MetadataItem(ByteBuffer.allocate(8).putShort(0, 4).putInt(4, 4), 4))
        val drawn = metadata()
        val missing = metadata()
        assertTrue(adapter.hasGlyph("x\uD83D\uDE00y", 1, 3, drawn))
        assertFalse(adapter.hasGlyph("x\uDB3F\uDFFD", 1, 3, missing))
        // glyphState 2 records a drawable sequence and 1 an undrawable one.
        assertEquals(listOf(2, 1), listOf(drawn.glyphState, missing.glyphState))
        drawn.glyphState = 1
        // Once a state is set, hasGlyph answers from it without asking the paint again.
        assertFalse(adapter.hasGlyph("x\uD83D\uDE00y", 1, 3, drawn))
    }

    @Test
    fun typefaceResultRunsOnTheHandler() {
        val calls = mutableListOf<Any?>()
        val callback = object : FontCallback {
            override fun onTypefaceRetrieved(typeface: Typeface?) { calls.add(typeface) }
            override fun onTypefaceRequestFailed(reason: Int) { calls.add(reason) }
        }
        val adapter = KeysetAdapter(0, callback, HandlerExecutor(Handler(Looper.getMainLooper())))
        adapter.onTypefaceResult(TypefaceResult(Typeface.DEFAULT, 0))
        adapter.onTypefaceResult(TypefaceResult(null, 3))
        // Both results are posted to the main looper, so nothing runs until it is idled; then they
        // run in order: the typeface, then failure reason 3.
        assertTrue(calls.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Typeface.DEFAULT, 3), calls)
    }

    @Test
    fun createWrapsWithTheApplicationContext() {
        val base = object : Resource {}
        val made = KeysetAdapter(context, object : BaseResourceFactory() { override fun create() = base }).create() as ContextResource
        assertSame(base, made.resource)
        assertSame(context.applicationContext, made.context)
        // With no factory given, the created resource is not itself a ContextResource.
        assertTrue((KeysetAdapter(context).create() as ContextResource).resource !is ContextResource)
    }

    @Test
    fun holderConstructorsKeepTheirParts() {
        val source = object : MediaSource {}
        val listener = object : MediaListener {}
        val info = MediaCodec.CryptoInfo()
        val matcher = Pattern.compile("a").matcher("a")
        val callback = object : Callback {}
        val parts = listOf(
            KeysetAdapter(source, listener), KeysetAdapter(info), KeysetAdapter(matcher, "a"),
            KeysetAdapter(callback), KeysetAdapter("v"), KeysetAdapter(17, true)
        ).map { Triple(it.kind, it.data, it.extra.let { e -> if (e is MediaListener || e is Thread) e else e?.javaClass }) }
        // Each triple is the expected kind, data and extra for one constructor; extras are
        // compared by class, except the listener and the thread, which are compared as objects.
        assertEquals(listOf(
            Triple(2, source, listener), Triple(29, info, MediaCodec.CryptoInfo.Pattern::class.java), Triple(20, matcher, null),
            Triple(16, callback, ConcurrentHashMap::class.java), Triple(9, "v", Thread.currentThread()), Triple(17, null, null)
        ), parts)
    }
}
