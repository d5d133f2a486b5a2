package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render

import android.content.Context
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastAd
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * A VAST Privacy icon implementation.
 *
 * @param vastAd The VAST ad model.
 * @param scope The coroutine scope.
 * @param context The current application context.
 * @param customUserEventBuilderService The service for building user events.
 * @param externalLinkHandler The handler for external links.
 * @param onClickCallback Callback for icon click.
 * @param onDismissCallback Callback for icon dismissal.
 */
internal class VastPrivacyIconImpl(
    private val vastAd: VastAd?,
    width: Int?,
    height: Int?,
    private val clickUrl: String?,
    scope: CoroutineScope,
    context: Context,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val externalLinkHandler: ExternalLinkHandler,
    private val onClickCallback: (() -> Unit)?,
    private val onDismissCallback: (() -> Unit)?,
) : VastPrivacyIcon {
    override val state: StateFlow<PrivacyIconState?>
    private val adState = MutableStateFlow<RenderedAd?>(null)
    @Volatile private var destroyed = false

    init {
        // Rendering runs asynchronously in scope, so state is not ready when the constructor
        // returns.
        scope.launch {
            var ad: RenderedAd? = null
            try {
                // A null vastAd leaves adState null; missing width or height is passed as 0.
                ad = vastAd?.let {
                    AdRenderLoader.render(
                        vastAdModel = it,
                        context = context,
                        userEventBuilderService = customUserEventBuilderService,
                        externalLinkHandler = externalLinkHandler,
                        width = width ?: 0,
                        height = height ?: 0,
                        icon = {},
                        dismiss = {},
                    )
                }
                // A render that ends after destroy releases its ad instead of keeping it.
                if (destroyed) ad?.destroy() else adState.value = ad
            } catch (e: Exception) {
                // Releases whatever render produced before failing, then clears adState so state
                // returns to null.
                ad?.destroy()
                destroy()
            }
        }

        // Derived state emits null until rendering finishes, when vastAd is null, after destroy,
        // and while nobody collects, because WhileSubscribed stops mapping without subscribers.
        state = adState
            .map { it?.iconState() }
            .stateIn(scope, SharingStarted.WhileSubscribed(), null)
    }

    override fun destroy() {
        // Clearing after destroy makes a repeated call a no-op.
        destroyed = true
        adState.value?.destroy()
        adState.value = null
    }

    override fun onClick() {
        clickUrl?.let {
            // The callback fires before the link opens; a null clickUrl makes the click do
            // nothing.
            onClickCallback?.invoke()
            externalLinkHandler.open(url = it)
        }
    }

    override fun dismiss() {
        onDismissCallback?.invoke()
    }
}
