package core

import android.content.Intent

import java.util.concurrent.ConcurrentHashMap

/**
 * Hands a value to the screen that an Intent starts: the Intent carries only the key that the value
 * is kept under, under the extra [extra]. One value always has one key.
 */
open class IntentRegistry<T : Any>(private val extra: String) {
  private val values = ConcurrentHashMap<Int, T>()

  /** Keeps [value] and, when an Intent is given, names it there. */
  fun register(value: T, intent: Intent? = null) {
    val key = System.identityHashCode(value)
    values[key] = value
    intent?.putExtra(extra, key)
  }

  /** @throws IllegalStateException when [intent] names no value kept here. */
  fun fromIntent(intent: Intent): T =
    values[intent.getIntExtra(extra, 0)] ?: throw IllegalStateException("$intent names no $extra")
}

/** The communications of the ad screens that the SDK starts. */
object CommunicationRegistry : IntentRegistry<AdCommunication>("core.communication")

/** The sessions of the in-app browser screens that the SDK starts. */
object BrowserSessions : IntentRegistry<BrowserSession>("core.browserSession")
