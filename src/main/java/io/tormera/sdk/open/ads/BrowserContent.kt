package io.tormera.sdk.open.ads

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import core.BrowserSessions

/**
 * Joins the browser screen to the session its Intent names: the session's page, shown while the
 * device has a network. Without one the screen shows its placeholder, and when one is back the page
 * loads afresh. With no session there is nothing to show.
 */
@Composable
internal fun BrowserContent(activity: BrowserActivity) {
  val session = remember { runCatching { BrowserSessions.fromIntent(activity.intent) }.getOrNull() } ?: return
  val connectivity = remember { activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
  var online by remember { mutableStateOf(connectivity.activeNetwork != null) }

  DisposableEffect(connectivity) {
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        online = true
      }

      override fun onLost(network: Network) {
        online = false
      }
    }
    connectivity.registerDefaultNetworkCallback(callback)
    onDispose { connectivity.unregisterNetworkCallback(callback) }
  }

  activity.WebViewScreen(session.url, online)
}
