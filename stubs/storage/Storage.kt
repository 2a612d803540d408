// Stands in for a type library's storage manager, under names no registry serves.
package storage

class LockBasedStorageManager(private val debugName: String) {
    fun createMemoizedFunction(compute: (Any?) -> Any?) = MemoizedFunction(this, compute)
    override fun toString() = debugName
}

/** Computes each key once, under the manager's lock, and answers later calls from its cache. */
class MemoizedFunction(private val lock: Any, private val compute: (Any?) -> Any?) {
    private val cache = HashMap<Any?, Any?>()
    fun invoke(key: Any?): Any? = synchronized(lock) { if (key in cache) cache[key] else compute(key).also { cache[key] = it } }
}
