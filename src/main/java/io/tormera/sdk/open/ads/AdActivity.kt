/*
 * Full-screen ad activity that reads a communication from its launching intent and passes it to a
 * FocusViewModel. Any value on the view model's error LiveData closes the activity. On resume and
 * on every focus change, it walks the context chain to an Activity window and hides the system
 * bars. Each focus change is also emitted into a shared flow.
 */
package io.tormera.sdk.open.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.Window
import androidx.activity.viewModels
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.tormera.sdk.ShowError
import io.tormera.sdk.ShowError.ShowErrorType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import core.ClassLogger
import core.CommunicationRegistry
import core.EventBuffer
import core.FocusViewModel
import core.SdkActivity

class AdActivity : SdkActivity() {
  private val buffer: EventBuffer = EventBuffer()
  private val focusFlow: MutableSharedFlow<Boolean> = MutableSharedFlow()
  private val viewModel: FocusViewModel by viewModels()
  private val logger = ClassLogger<AdActivity>()

  override fun onCreate(savedInstanceState: Bundle?) {
    logger.info("onCreate.")
    super.onCreate(savedInstanceState)

    // Any value posted to the error LiveData, even null, logs its type and finishes the activity.
    // The value is delivered once the activity is at least started.
    viewModel.getError().observe(this) { error: ShowError? ->
      logger.info("onError - ${error?.type}")
      finish()
    }

    // Communication not found, abort.
    val communication = try {
      CommunicationRegistry.fromIntent(this.intent)
    } catch (e: IllegalStateException) {
      logger.error("Failed to get communication", e)
      // Instead of finishing here, it sets the error so the observer above closes the activity.
      // The return skips view model initialization.
      viewModel.getError().value = ShowError(ShowErrorType.FORCE_CLOSED_BY_SYSTEM)
      return
    }

    viewModel.initialize(communication)
  }

  override fun onDestroy() {
    super.onDestroy()

    logger.info("onDestroy.")
    viewModel.onDestroy(this)
  }

  override fun onResume() {
    super.onResume()

    // Unwrap the context chain to reach the hosting activity's window
    var context: Context = this
    // The loop stops at the first Activity in the chain, or at a context that is not a
    // ContextWrapper, which leaves window null. Because this is itself an Activity, the first
    // check matches.
    var window: Window? = null
    while (true) {
      if (context is Activity) {
        window = context.window
        break
      }
      if (context !is ContextWrapper) {
        break
      }
      context = context.baseContext
    }

    if (window != null) {
      val windowInsetsControllerCompat = WindowInsetsControllerCompat(
        window, window.decorView
      )

      windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.systemBars())
      windowInsetsControllerCompat.systemBarsBehavior =
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)

    // The scope is new and not tied to the activity's lifecycle. The window work and emit run on
    // the main thread after this callback returns.
    CoroutineScope(Dispatchers.Main).launch {
      // Unwrap the context chain to reach the hosting activity's window
      var context: Context = this@AdActivity
      var window: Window? = null
      while (true) {
        if (context is Activity) {
          window = context.window
          break
        }
        if (context !is ContextWrapper) {
          break
        }
        context = context.baseContext
      }

      if (window != null) {
        val windowInsetsControllerCompat = WindowInsetsControllerCompat(
          window, window.decorView
        )

        windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsControllerCompat.systemBarsBehavior =
          WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      }

      // The focus state is published only after the bars have been hidden again.
      this@AdActivity.focusFlow.emit(hasFocus)
    }
  }
}
