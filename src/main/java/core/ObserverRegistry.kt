package core

/**
 * Keeps observers of [T] by key. Adding and removing hold [lock], or the registry itself when it is
 * null.
 */
open class ObserverRegistry<T>(lock: Any?) {
  private val lock: Any = lock ?: this
  private val registered = LinkedHashMap<Any, (T) -> Unit>()

  /** A copy taken under the lock, so an observer may add or remove observers while it is called. */
  protected val observers: Map<Any, (T) -> Unit>
    get() = synchronized(lock) { LinkedHashMap(registered) }

  /** Adds [observer] under [key], in place of any observer that key had. */
  fun addObserver(key: Any, observer: (T) -> Unit) {
    synchronized(lock) { registered[key] = observer }
  }

  fun removeObserver(key: Any) {
    synchronized(lock) { registered.remove(key) }
  }
}
