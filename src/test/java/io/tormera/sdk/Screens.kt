package io.tormera.sdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/*
 * What the tests read off a screen and do on it. Compose screens are driven with Robolectric's
 * Choreographer paused (an endless spinner would keep idle() from ending): idleFrames runs frames,
 * one at a time, as a screen would have them in [ms].
 */

/**
 * Pauses frames. Compose keeps one dispatcher for the main thread, and Robolectric drops the main
 * looper's messages after each test: a dispatch the last test left scheduled is dropped with them, so
 * it is marked unscheduled again, or Compose would wait for it for ever.
 */
fun pauseFrames() {
  ShadowChoreographer.setPaused(true)
  val main = AndroidUiDispatcher.Main[ContinuationInterceptor]
  for (scheduled in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
    AndroidUiDispatcher::class.java.getDeclaredField(scheduled).apply { isAccessible = true }.setBoolean(main, false)
  }
}

fun idleFrames(ms: Long = 100) {
  repeat((ms / 16).toInt() + 1) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
}

private fun <T : Any> View.find(match: (View) -> T?): T? {
  match(this)?.let { return it }
  if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(match)?.let { return it }
  return null
}

fun Activity.webView(): WebView? = window.decorView.find { it as? WebView }

private fun SemanticsNode.withDescendants(): List<SemanticsNode> = listOf(this) + children.flatMap { it.withDescendants() }

private fun Activity.nodes(): List<SemanticsNode> =
  window.decorView.find { it as? RootForTest }?.semanticsOwner?.unmergedRootSemanticsNode?.withDescendants().orEmpty()

private fun SemanticsNode.texts(): List<String> =
  config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** The texts and image descriptions shown, in order. */
fun Activity.texts(): List<String> = nodes().flatMap { it.texts() }

fun Activity.showsSpinner(): Boolean = nodes().any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate }

/** Presses the [index]th element that takes a press. */
fun Activity.press(index: Int) {
  nodes().filter { SemanticsActions.OnClick in it.config }[index].config[SemanticsActions.OnClick].action!!()
  idleFrames()
}

/** Presses the element that takes a press and shows [label]. */
fun Activity.press(label: String) {
  nodes().first { SemanticsActions.OnClick in it.config && it.withDescendants().any { label in it.texts() } }
    .config[SemanticsActions.OnClick].action!!()
  idleFrames()
}
