/*
 * Tests the in-app browser activity under Robolectric by opening it from an intent that may carry
 * a registered browser session with a URL and an observable navigation state. Each test then
 * drives the WebView's shadow, the back dispatcher and the connectivity callbacks, and checks the
 * spinner, history navigation, finishing and the offline placeholder. Frames are paused before
 * every test, so each step that changes the screen is followed by idleFrames() before anything is
 * asserted.
 */
package io.tormera.sdk.open.ads

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.webkit.WebView
import core.BrowserSession
import core.BrowserSessions
import core.NavigationState
import core.Observable
import io.tormera.sdk.idleFrames
import io.tormera.sdk.pauseFrames
import io.tormera.sdk.press
import io.tormera.sdk.showsSpinner
import io.tormera.sdk.texts
import io.tormera.sdk.webView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
  private val url = "https://example.com/offer"
  /**
   * One observable is shared by every activity a test opens, so setting it changes what back does
   * in all of them. It starts with going back allowed.
   */
  private val navigation = Observable(NavigationState(canGoBack = true))

  @Before
  fun start() = pauseFrames()

  private fun open(withSession: Boolean = true): BrowserActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), BrowserActivity::class.java)
    // Without this registration the intent carries no session, which is the case
    // withoutSessionBackFinishes covers.
    if (withSession) BrowserSessions.register(BrowserSession(url, navigation), intent)
    // setup() runs the activity through create, start and resume, and idleFrames() then lets the
    // paused frames draw it.
    return Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get().also { idleFrames() }
  }

  /**
   * Two pushed entries give the page a history that can go back. The shadow is returned so callers
   * can read goBackInvocations.
   */
  private fun WebView.visitAnotherPage() = shadowOf(this).apply {
    pushEntryToHistory(url)
    pushEntryToHistory("$url/next")
  }

  @Test
  fun loadsTheSessionsPageAndCloses() {
    val browser = open()
    val page = browser.webView()!!
    assertEquals(url, shadowOf(page).lastLoadedUrl)
    assertTrue(browser.showsSpinner())

    // Finishing the load through the page's own client is what hides the spinner once the next
    // frames run.
    shadowOf(page).webViewClient.onPageFinished(page, url)
    idleFrames()
    assertFalse(browser.showsSpinner())
    assertEquals("both buttons are kept out of edge gestures", 2, browser.window.decorView.systemGestureExclusionRects.size)

    page.visitAnotherPage()
    // Button 0 goes back in the page once it has history, and button 1 closes the activity.
    browser.press(0)
    assertEquals(1, shadowOf(page).goBackInvocations)
    browser.press(1)
    assertTrue(browser.isFinishing)
  }

  @Test
  fun backGoesBackInThePageOnlyWithHistoryThatTheSessionAllows() {
    val browser = open()
    val page = browser.webView()!!.visitAnotherPage()
    browser.onBackPressedDispatcher.onBackPressed()
    assertEquals(1, page.goBackInvocations)
    assertFalse(browser.isFinishing)

    // Once the session forbids going back, back finishes the activity even though the page still
    // has history, so the go-back count stays at 1.
    navigation.set(NavigationState(canGoBack = false))
    browser.onBackPressedDispatcher.onBackPressed()
    assertEquals(1, page.goBackInvocations)
    assertTrue(browser.isFinishing)

    // The shared state is restored so that the new activity's back is decided by its empty page
    // history alone.
    navigation.set(NavigationState(canGoBack = true))
    val noHistory = open()
    noHistory.onBackPressedDispatcher.onBackPressed()
    assertTrue(noHistory.isFinishing)
  }

  @Test
  fun withoutSessionBackFinishes() {
    val browser = open(withSession = false)
    browser.onBackPressedDispatcher.onBackPressed()
    assertTrue(browser.isFinishing)
  }

  @Test
  fun offlineShowsThePlaceholderAndOnlineLoadsAFreshPage() {
    val browser = open()
    val before = browser.webView()!!
    val connectivity = browser.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivity.activeNetwork!!
    val placeholder = browser.getString(hd.R.string.placeholder)

    // Sending onLost to every registered callback simulates going offline: the WebView is removed
    // and the placeholder text is shown.
    shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
    idleFrames()
    assertNull(browser.webView())
    assertTrue(placeholder in browser.texts())

    shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
    idleFrames()
    val after = browser.webView()!!
    // Coming back online builds a new WebView that loads the session URL again, rather than
    // reusing the old one.
    assertNotSame(before, after)
    assertEquals(url, shadowOf(after).lastLoadedUrl)
    assertFalse(placeholder in browser.texts())

    shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
    idleFrames()
    // The close button still finishes the activity while the placeholder is shown.
    browser.press(1)
    assertTrue(browser.isFinishing)
  }
}
