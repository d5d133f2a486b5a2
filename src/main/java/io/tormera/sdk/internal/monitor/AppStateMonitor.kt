/*
 * Turns lifecycle start and stop events into foreground and background State changes and sends
 * them to every registered observer, unless the shared enabled flag is false. initialize must run
 * before the first event.
 */
package io.tormera.sdk.internal.monitor

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import core.Logger
import core.ObserverRegistry
import java.util.concurrent.atomic.AtomicBoolean

// Monitors app's life cycles
internal object AppStateMonitor : ObserverRegistry<AppStateMonitor.State>(null),
  LifecycleEventObserver {

  data class State(val type: StateType, val reason: StateReason) {

    enum class StateType {
      FOREGROUND, BACKGROUND;

      val label = name.lowercase()
    }

    enum class StateReason {
      APP_SHEET, OTHER;

      /**
       * Lowercased enum name used in log text, e.g. APP_SHEET gives app_sheet.
       */
      val label = name.lowercase()
    }
  }

  private lateinit var logger: Logger
  private lateinit var enabled: AtomicBoolean

  internal fun initialize(logger: Logger, enabled: AtomicBoolean) {
    this.logger = logger
    this.enabled = enabled
  }

  private var firstStartSeen = false
  /**
   * Must be assigned before any start or stop event, as both read it; e.g. with APP_SHEET set, a
   * stop reports background/app_sheet and the next start reports foreground/app_sheet.
   */
  lateinit var lastReason: State.StateReason

  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    when (event) {
      Lifecycle.Event.ON_START -> {
        val lastReason = this.lastReason
        // The reset happens before the early returns, so a reason tags only one foreground change,
        // even the unreported first one.
        this.lastReason = State.StateReason.OTHER

        val change = State(
          type = State.StateType.FOREGROUND,
          reason = lastReason
        )

        // The first start is only logged and never sent to observers, even when enabled.
        if (!this.firstStartSeen) {
          logger.info("App entered foreground state first time.")
          this.firstStartSeen = true

          return
        }

        if (!this.enabled.get()) {
          return
        }

        logger.info(
          "App state change entered foreground state from reason = ${change.reason.label}"
        )
        observers.values.forEach {
          it.invoke(change)
        }
      }

      Lifecycle.Event.ON_STOP -> {
        if (!this.enabled.get()) {
          return
        }

        val change = State(
          type = State.StateType.BACKGROUND,
          reason = this.lastReason
        )

        logger.info(
          "App state change entered background state from reason = ${change.reason.label}"
        )
        observers.values.forEach {
          it.invoke(change)
        }
      }

      else -> Unit
    }
  }
}
