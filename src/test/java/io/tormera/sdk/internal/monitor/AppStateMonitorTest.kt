/*
 * Checks how AppStateMonitor reports foreground and background moves to observers kept by key. The
 * first start is only logged. Later stops and starts reach every observer with the reason set
 * beforehand. Nothing goes out while the enabled flag is false, and a removed key hears nothing.
 * Each test begins from a monitor that has seen no first start.
 */
package io.tormera.sdk.internal.monitor

import androidx.activity.ComponentActivity
import core.Logger
import io.tormera.sdk.internal.monitor.AppStateMonitor.State
import io.tormera.sdk.internal.monitor.AppStateMonitor.State.StateReason
import io.tormera.sdk.internal.monitor.AppStateMonitor.State.StateType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class AppStateMonitorTest {
  private val enabled = AtomicBoolean(true)
  private val first = mutableListOf<State>()
  private val second = mutableListOf<State>()

  /** Set going as the SDK's start does, in a process that has seen no start yet. */
  @Before
  fun start() {
    // The monitor is one object shared by all tests. Resetting this static field lets each test's
    // first start count as the process's first.
    AppStateMonitor::class.java.getDeclaredField("firstStartSeen").apply { isAccessible = true }.setBoolean(null, false)
    AppStateMonitor.initialize(Logger("AppStateMonitorTest"), enabled)
    AppStateMonitor.lastReason = StateReason.OTHER
    AppStateMonitor.addObserver("first") { first += it }
    AppStateMonitor.addObserver("second") { second += it }
  }

  @After
  fun stop() {
    // The object outlives the test, so removing the keys stops it from holding this test's lists.
    AppStateMonitor.removeObserver("first")
    AppStateMonitor.removeObserver("second")
  }

  private fun startedApp() = Robolectric.buildActivity(ComponentActivity::class.java)
    .also { it.get().lifecycle.addObserver(AppStateMonitor) }
    .setup()

  @Test
  fun firstStartIsOnlyLoggedThenStopAndStartReachEveryObserverWithTheReason() {
    val app = startedApp()
    // The first start sends nothing to either observer.
    assertEquals(emptyList<State>(), first + second)
    assertTrue(ShadowLog.getLogsForTag("AppStateMonitorTest").any { it.msg == "App entered foreground state first time." })

    AppStateMonitor.lastReason = StateReason.APP_SHEET
    // Stop gives BACKGROUND and start gives FOREGROUND, each carrying APP_SHEET. Pause alone sends
    // nothing, since only two states are expected.
    app.pause().stop().start()

    val expected = listOf(State(StateType.BACKGROUND, StateReason.APP_SHEET), State(StateType.FOREGROUND, StateReason.APP_SHEET))
    assertEquals(expected, first)
    assertEquals(expected, second)
  }

  @Test
  fun disabledSendsNothing() {
    enabled.set(false)
    startedApp().pause().stop().start()
    assertEquals(emptyList<State>(), first + second)
  }

  @Test
  fun removedObserverGetsNothing() {
    val app = startedApp()
    AppStateMonitor.removeObserver("second")
    app.pause().stop()
    // The reason is still OTHER, as start() set it.
    assertEquals(listOf(State(StateType.BACKGROUND, StateReason.OTHER)), first)
    assertEquals(emptyList<State>(), second)
  }
}
