// Stands in for a coroutine library's flow internals, under names no registry serves.
package flowimpl

import flow.FlowCollector
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

/** Emits only from the coroutine it was made in, and only until released. */
class SafeCollector(private val collector: FlowCollector<Any?>, private val collectContext: CoroutineContext) : FlowCollector<Any?> {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Emission after the collector was released" }
        check(currentCoroutineContext()[Job] === collectContext[Job]) { "Flow invariant is violated: emission from another coroutine" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}

/** Ends a collection early; `owner` is the collector that raised it. */
class AbortFlowException(@JvmField val owner: Any) : CancellationException("Flow was aborted, no more elements needed")
