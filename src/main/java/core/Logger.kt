package core

import android.util.Log

import hd.LoggerFactory

/** Writes the SDK's log lines to Android's log under [tag]. */
class Logger(private val tag: String) {
  fun info(message: String) {
    Log.i(tag, message)
  }

  fun error(message: String, throwable: Throwable) {
    Log.e(tag, message, throwable)
  }
}

/** The logger of class [T], tagged with its simple name. */
inline fun <reified T> ClassLogger(): Logger = LoggerFactory.get(T::class.java)
