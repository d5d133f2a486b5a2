/*
 * Checks the ad screen's lifecycle. It sets the system bars to show transiently by swipe and sets
 * that again when it regains focus. It finishes when an error is posted to its FocusViewModel, and
 * on destroy it tells its AdCommunication the error, or null. With no communication in its Intent,
 * it finishes at once with FORCE_CLOSED_BY_SYSTEM set.
 */
package io.tormera.sdk.open.ads

import android.content.Intent
import android.os.Looper
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import core.AdCommunication
import core.CommunicationRegistry
import core.FocusViewModel
import io.tormera.sdk.ShowError
import io.tormera.sdk.ShowError.ShowErrorType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdActivityTest {
  private val told = mutableListOf<ShowError?>()

  private fun launch(withCommunication: Boolean = true) = Robolectric.buildActivity(
    AdActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), AdActivity::class.java).also {
      if (withCommunication) CommunicationRegistry.register(AdCommunication { error -> told += error }, it)
    }
  ).setup()

  /**
   * ViewModelProvider on the activity returns the FocusViewModel the activity itself uses, so the
   * test posts to and reads the same error.
   */
  private fun AdActivity.errors() = ViewModelProvider(this)[FocusViewModel::class.java].getError()

  private fun AdActivity.bars() = WindowInsetsControllerCompat(window, window.decorView)

  @Test
  fun staysOpenWithBarsHiddenAndTellsItsCommunicationWhenClosed() {
    val ad = launch()
    val bars = ad.get().bars()
    assertFalse(ad.get().isFinishing)
    assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.systemBarsBehavior)

    // The behaviour is reset so that the focus change can be seen to restore it.
    bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
    ad.windowFocusChanged(true)
    // This runs the main-looper work that the focus change queues.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.systemBarsBehavior)

    ad.get().finish()
    ad.pause().stop().destroy()
    // There is exactly one call, with null, for a close without error.
    assertEquals(listOf<ShowError?>(null), told)
  }

  @Test
  fun anErrorClosesItAndReachesTheCommunication() {
    val ad = launch()
    val error = ShowError(ShowErrorType.MEDIA_PLAYER_ERROR)
    // postValue delivers on the main looper, hence the idle before checking.
    ad.get().errors().postValue(error)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(ad.get().isFinishing)

    ad.pause().stop().destroy()
    // The communication hears the error only once the screen is destroyed.
    assertEquals(listOf(error), told)
  }

  @Test
  fun withoutCommunicationItClosesAsForcedBySystem() {
    val ad = launch(withCommunication = false)
    assertTrue(ad.get().isFinishing)
    assertEquals(ShowErrorType.FORCE_CLOSED_BY_SYSTEM, ad.get().errors().value?.type)
  }
}
