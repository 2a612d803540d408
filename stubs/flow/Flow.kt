// Stands in for a coroutine library's flow types and operator collectors, under names no registry serves.
package flow

import flowimpl.AbortFlowException
import functions.FlowCondition
import functions.FlowPredicate
import kotlin.jvm.internal.Ref

typealias Flow<T> = kotlinx.coroutines.flow.Flow<T>

typealias FlowCollector<T> = kotlinx.coroutines.flow.FlowCollector<T>

/** The flow collected after an operator's own work. */
class UpstreamFlow(upstream: Flow<Any?>) : Flow<Any?> by upstream

/** Drops values while the condition holds; the first value failing it sets the flag, and it and all after are forwarded. */
class FlaggedCollector(
    private val flag: Ref.BooleanRef,
    private val collector: FlowCollector<Any?>,
    private val condition: FlowCondition
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (flag.element || !condition(value)) {
            flag.element = true
            collector.emit(value)
        }
    }
}

/** Forwards values while the predicate holds, then aborts the upstream with an exception it owns. */
class AbortingCollector(private val predicate: FlowPredicate, private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (!predicate(value)) throw AbortFlowException(this)
        collector.emit(value)
    }
}
