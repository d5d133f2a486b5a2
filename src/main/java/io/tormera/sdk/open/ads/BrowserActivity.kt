/*
 * Hosts a full-screen in-app browser. onCreate reads a session from the launching intent, hides
 * the status bar, keeps the screen on and sets the Compose content. WebViewScreen draws a toolbar
 * with back and close buttons above a WebView. A navigation-state subscription keeps
 * canNavigateBack in step with the session, and both the toolbar and the system back callback act
 * on the single webView field. That WebView is built by the AndroidView factory, and onDestroy
 * tears it down and cancels the subscription.
 */
package io.tormera.sdk.open.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView

import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import core.BaseActivity
import core.BrowserIcons
import core.BrowserSessions
import core.BrowserStrings
import core.Buttons
import core.Observable
import core.RectTracker
import core.Themes
import core.UiUtils

internal class BrowserActivity : BaseActivity() {
  private var webView: WebView? = null
  /**
   * Handle for the navigation-state observer set in onCreate; cancelled in onDestroy.
   */
  private var unsubscribe: Observable.Subscription? = null
  private val rectTracker = RectTracker()

  /**
   * Mirrors the session's canGoBack flag for the back callback. It stays false when no session can
   * be read from the intent.
   */
  private var canNavigateBack: MutableState<Boolean> = mutableStateOf(false)

  @Composable
  fun WebViewScreen(
    url: String,
    visible: Boolean
  ) {
    val large = UiUtils.isLargeScreen()
    // Both rect states start as this empty rect and are replaced through their
    // onUpdateSectionBounds callbacks.
    val zeroRect = Rect(0, 0, 0, 0);
    val gotoBackRect = remember { mutableStateOf(zeroRect) }
    val closeRect = remember { mutableStateOf(zeroRect) }

    Box(
      modifier = Modifier
        .fillMaxSize()
        .background(color = Color.White),
    ) {
      // While hidden, a placeholder text fills the area and no WebView is composed. The toolbar
      // row below is still drawn, with the back button fully transparent.
      if (!visible) {
        Box(
          modifier = Modifier
            .fillMaxSize()
            .background(color = Color.White),
        ) {
          Text(
            text = stringResource(BrowserStrings.placeholder),
            fontSize = if (large) 30.sp else 20.sp,
            modifier = Modifier.align(Alignment.Center)
          )
        }
      }
      Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(if (large) 20.dp else 15.dp),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Buttons.ImageButton(
            modifier = UiUtils.trackSectionBounds(
              modifier = UiUtils.withSectionRect(
                modifier = Modifier
                  .alpha(alpha = if (visible) 1.0f else 0.0f),
                sectionRect = gotoBackRect.value
              ),
              sectionBounds = gotoBackRect.value,
              rectTracker = rectTracker,
              onUpdateSectionBounds = { gotoBackRect.value = it }
            ).height(if (large) 45.dp else 35.dp),
            onClick = { webView?.goBack() },
            imageResId = BrowserIcons.back
          )
          Buttons.ImageButton(
            modifier = UiUtils.trackSectionBounds(
              modifier = UiUtils.withSectionRect(
                modifier = Modifier,
                sectionRect = closeRect.value
              ),
              sectionBounds = closeRect.value,
              rectTracker = rectTracker,
              onUpdateSectionBounds = { closeRect.value = it }
            ).height(if (large) 40.dp else 30.dp),
            onClick = { finish() },
            imageResId = BrowserIcons.close
          )
        }

        Box(
          modifier = Modifier
            .background(color = Color.White),
        ) {
          val loading = remember {
            mutableStateOf(true)
          }

          if (visible) {
            // The factory destroys any earlier WebView before creating and storing a new one, so
            // the field holds at most one. update loads url when the view is first shown, and
            // again whenever it reruns after url changes.
            AndroidView(
              factory = { context ->
                webView?.destroy()
                webView = WebView(context).apply {
                  layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                  )
                  // The client receives the same loading state that controls the spinner below.
                  webViewClient = LoadingWebViewClient(loading)
                  setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
                  settings.javaScriptEnabled = true
                }
                webView!!
              },
              update = { view -> view.loadUrl(url) },
              modifier = Modifier
                .background(color = Color.White),
            )
            if (loading.value) {
              CircularProgressIndicator(
                modifier = Modifier
                  .align(Alignment.Center),
                strokeWidth = if (large) 3.dp else 2.dp,
                color = MaterialTheme.colors.primary
              )
            }
          }
          // Each time visible becomes true, loading is reset to true so the spinner shows for the
          // new load.
          LaunchedEffect(visible) {
            if (visible) {
              loading.value = true
            }
          }
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // If fromIntent throws IllegalStateException, the activity carries on with no subscription,
    // and canNavigateBack stays false.
    try {
      BrowserSessions.fromIntent(intent).let {
        unsubscribe = it.navigationState.observe { gotoBackState -> canNavigateBack.value = gotoBackState.canGoBack }
        // Seeds the flag right away instead of waiting for the first observer callback.
        canNavigateBack.value = it.navigationState.current().canGoBack
      }
    } catch (e: IllegalStateException) {
    }

    // With a WebView, back steps through its history only when both the WebView and the session
    // allow it; otherwise the activity finishes. Without a WebView, the activity finishes only
    // when canNavigateBack is false. When it is true, the press is consumed and nothing happens.
    onBackPressedDispatcher.addCallback(this) {
      webView?.let {
        if (it.canGoBack() && canNavigateBack.value) {
          it.goBack()
        } else {
          finish()
        }
      } ?: run {
        if (!canNavigateBack.value) {
          finish()
        }
      }
    }

    // Walk the context wrappers up to the hosting activity to reach its window
    var window: Window? = null
    var context: Context = this
    while (true) {
      // For a plain activity the loop ends on its first check, so window is this activity's own
      // window.
      if (context is Activity) {
        window = context.window
        break
      } else if (context is ContextWrapper) {
        context = context.baseContext
      } else {
        break
      }
    }

    window?.let {
      val insetsController = WindowInsetsControllerCompat(it, it.decorView)
      // Only the status bar is hidden, and a swipe brings it back temporarily.
      insetsController.hide(WindowInsetsCompat.Type.statusBars())
      insetsController.systemBarsBehavior =
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
    rectTracker.attach(this)
    // This uses the activity's own window directly, not the local found by the loop.
    this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    setContent {
      Themes.AppTheme {
        BrowserContent(this@BrowserActivity)
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Child views are removed before destroy. webView is still null if the visible branch never
    // composed.
    webView?.apply {
      removeAllViews()
      destroy()
    }
    unsubscribe?.cancel()
  }
}
