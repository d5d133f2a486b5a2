/*
 * Drives each SDK screen the way the SDK starts it, under Robolectric, and prints what happens
 * instead of asserting. The app state monitor is wired first, then come the ad screen, the in-app
 * browser and the claim dialog. Each screen's communication or session is registered under a key
 * written into its Intent before the activity is built, since the activity reads that key when it
 * is created.
 */
package io.tormera.sdk

import android.content.Intent
import androidx.activity.ComponentActivity
import core.AdCommunication
import core.BrowserSession
import core.BrowserSessions
import core.CommunicationRegistry
import core.Logger
import core.NavigationState
import core.Observable
import hd.AnalyticsSender
import hd.ClaimCommunication
import hd.ClaimConfig
import hd.CommunicationStore
import hd.ConfigProvider
import hd.ImageLoader
import hd.NetworkTokens
import hd.Reward
import hd.RewardsSink
import io.tormera.sdk.internal.monitor.AppStateMonitor
import io.tormera.sdk.internal.monitor.AppStateMonitor.State.StateReason
import io.tormera.sdk.open.ads.AdActivity
import io.tormera.sdk.open.ads.BrowserActivity
import io.tormera.sdk.open.claimReward.ClaimRewardActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** The README's example: each screen started as the SDK starts it, printing what happens. */
@RunWith(RobolectricTestRunner::class)
class Example {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun run() {
    // Frames are paused before any Compose screen exists, so time only moves on through
    // idleFrames.
    pauseFrames()

    // The app state monitor, set going as the SDK's start does.
    AppStateMonitor.initialize(Logger("Example"), AtomicBoolean(true))
    AppStateMonitor.lastReason = StateReason.OTHER
    AppStateMonitor.addObserver("example") { println("app state: ${it.type.label}, reason ${it.reason.label}") }
    val host = Robolectric.buildActivity(ComponentActivity::class.java)
    // The monitor observes the host before setup so that it sees the host's first start, which it
    // only logs.
    host.get().lifecycle.addObserver(AppStateMonitor)
    host.setup()
    // The reason set here is carried by both states that the following pause, stop and start
    // produce.
    AppStateMonitor.lastReason = StateReason.APP_SHEET
    host.pause().stop().start()

    // The full-screen ad screen.
    val adIntent = Intent(app, AdActivity::class.java)
    // On a clean close the callback hears null, so it prints a null type.
    CommunicationRegistry.register(AdCommunication { println("ad screen closed, error: ${it?.type}") }, adIntent)
    val ad = Robolectric.buildActivity(AdActivity::class.java, adIntent).setup()
    // The closed callback runs from FocusViewModel.onDestroy with the error it holds, which is
    // none here. Only destroy makes it print.
    ad.get().finish()
    ad.pause().stop().destroy()

    // The in-app browser.
    val browserIntent = Intent(app, BrowserActivity::class.java)
    BrowserSessions.register(BrowserSession("https://example.com/", Observable(NavigationState(canGoBack = true))), browserIntent)
    val browser = Robolectric.buildActivity(BrowserActivity::class.java, browserIntent).setup().get()
    idleFrames()
    println("browser loaded: ${shadowOf(browser.webView()).lastLoadedUrl}")
    // The session says canGoBack is true. The next line prints whether one back press still
    // finished the screen.
    browser.onBackPressedDispatcher.onBackPressed()
    println("browser finished after back: ${browser.isFinishing}")

    // The claim-reward dialog: two rewards share a key (their image's address), one has its own.
    val config = Observable<ClaimConfig?>(ClaimConfig(enabled = true))
    val sink = RewardsSink()
    val analytics = AnalyticsSender()
    // A file: URL, which ImageLoader opens through the content resolver. Gems and coins share it,
    // and lives falls back to its id. With grouping on, the three rewards make two keys.
    val image = File("src/main/res/drawable/close.png").toURI().toString()
    val rewards = listOf("gems" to image, "coins" to image, "lives" to null)
      .map { (id, url) -> Reward(id, Reward.Details(Reward.Image(url, "Free $id"))) }
    val claimIntent = Intent(app, ClaimRewardActivity::class.java)
    CommunicationStore.write(
      ClaimCommunication(ConfigProvider(config, true), NetworkTokens(config), rewards, ImageLoader(app), sink, analytics) {
        println("claim finished")
      },
      claimIntent
    )
    val claim = Robolectric.buildActivity(ClaimRewardActivity::class.java, claimIntent).setup()
    // 400 ms gives the 300 ms fade-in time to finish before the texts are read.
    idleFrames(400)
    println("claim dialog shows: ${claim.get().texts()}")
    // This presses the element that shows the label "Install". The 300 ms that follow let the
    // closing fade run out.
    claim.get().press("Install")
    idleFrames(300)
    claim.pause().stop().destroy()
    // This is read after destroy, when the dialog has left its outcome in the sink.
    println("rewards sent: ${sink.rewards.map { it.id }}, error: ${sink.error?.type}")
    println("analytics events: ${analytics.events}")
  }
}
