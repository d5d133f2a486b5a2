package io.tormera.sdk.open.ads

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/** Clears [loading] once the page has finished loading. */
internal class LoadingWebViewClient(private val loading: MutableState<Boolean>) : WebViewClient() {
  override fun onPageFinished(view: WebView?, url: String?) {
    loading.value = false
  }
}
