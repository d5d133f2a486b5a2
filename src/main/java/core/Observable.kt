package core

import java.util.concurrent.CopyOnWriteArrayList

/** A value that changes; each listener hears every later value, not the one it was added at. */
class Observable<T>(private var value: T) {
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  fun observe(listener: (T) -> Unit): Subscription {
    listeners += listener
    return Subscription { listeners -= listener }
  }

  fun current(): T = value

  fun set(value: T) {
    this.value = value
    listeners.forEach { it(value) }
  }

  fun interface Subscription {
    fun cancel()
  }
}
