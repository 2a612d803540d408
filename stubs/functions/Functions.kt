// Stands in for a coroutine library's flow-operator function types, under names no registry serves.
package functions

import flow.FlowCollector

/** The action run on the collector before the upstream starts. */
typealias FlowBlock = suspend FlowCollector<Any?>.() -> Unit

typealias FlowCondition = suspend (Any?) -> Boolean

typealias FlowPredicate = suspend (Any?) -> Boolean
