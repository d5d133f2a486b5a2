/*
 * Implements an ad banner as a FrameLayout, inflated from a layout at a fixed size and centered
 * horizontally. show and hide change visibility through an atomic showing flag, so repeated calls
 * do nothing. show also records the Activity that click callbacks pass to a CtaClickListener. If
 * enableAutomaticNotchSupport ran before show, the view listens to global layout and shifts itself
 * by NotchHandler offsets once per orientation. destroy detaches the view and drops its listeners
 * and Activity.
 */
package io.tormera.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import java.util.concurrent.atomic.AtomicBoolean

import core.AdViewActionListener
import core.AdViewContext
import core.AdViewListener
import core.ClickSource
import core.CtaClickListener
import core.Dimens
import core.Layouts
import core.Logger
import core.NotchHandler
import core.ViewIds
import core.loggerTag
import core.toOffset

/**
 * Suppresses the lint check for a standard View constructor, because instances are built through
 * the internal constructor, which needs listeners and an Activity.
 */
@SuppressLint("ViewConstructor")
class TormeraAdView @JvmOverloads internal constructor(
    adViewActionListener: AdViewActionListener?,
    private var listener: AdViewListener?,
    activity: Activity,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(activity, attrs, defStyleAttr), ViewTreeObserver.OnGlobalLayoutListener {
    private val logger = Logger(loggerTag(TormeraAdView::class.java))

    private var adViewActionListener: AdViewActionListener? = adViewActionListener
    /**
     * Passed to the CtaClickListener on clicks; show sets it and hide and destroy clear it, so a
     * click while hidden passes null.
     */
    private var activity: Activity? = activity
    /**
     * Set by a successful show and cleared by hide or destroy; getAndSet lets each transition take
     * effect once even when calls repeat.
     */
    private val showing = AtomicBoolean()

    /**
     * Created by enableAutomaticNotchSupport; while it is null, show registers no layout listener
     * and onGlobalLayout does nothing.
     */
    private var notchSupport: NotchHandler? = null
    /**
     * Orientation that notch offsets were last applied for; it is null until the first adjustment,
     * so the first layout pass with notch support always adjusts.
     */
    private var lastOrientation: Int? = null

    /**
     * Bound by initView during construction, so they are set before any other method can run.
     */
    lateinit var appNameText: TextView
    lateinit var appIconImage: ImageView
    lateinit var buttonLayout: ViewGroup
    lateinit var textView: TextView
    lateinit var iconView: ImageView

    init {
        logger.apply {
            "created - ${this@TormeraAdView.hashCode()}".d()
        }

        initView()
    }

    private fun initView() {
        inflate(context, Layouts.ad_view, this)
        appNameText = findViewById(ViewIds.app_name_tv)
        appIconImage = findViewById(ViewIds.app_icon_tv)
        buttonLayout = findViewById(ViewIds.get_fl)
        textView = findViewById(ViewIds.get_tv)
        iconView = findViewById(ViewIds.get_iv)

        // Fixed size from dimension resources; onGlobalLayout reads this gravity to choose which
        // axis to shift.
        layoutParams = LayoutParams(
            context.resources.getDimensionPixelSize(Dimens.ad_view_width),
            context.resources.getDimensionPixelSize(Dimens.ad_view_height)
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
    }

    /**
     * Copies only what is displayed from the other view; clicks on the whole view report
     * CTA_BANNER and clicks on buttonLayout report FULLSCREEN_CTA_BANNER, each passing this view's
     * current activity.
     */
    internal fun copyContentFromExistingView(existing: TormeraAdView, clickListener: CtaClickListener) {
        appNameText.text = existing.appNameText.text
        appIconImage.setImageDrawable(existing.appIconImage.drawable)
        // Clips the copied icon to the view's outline, so the icon follows the shape of its
        // background.
        appIconImage.clipToOutline = true

        // Keeps the install-clicked state that onInstallClickUpdateUI set on the source view.
        textView.visibility = existing.textView.visibility
        iconView.visibility = existing.iconView.visibility

        setOnClickListener { onCtaBannerClicked(clickListener, this, it) }
        buttonLayout.setOnClickListener { onFullscreenCtaClicked(clickListener, this, it) }
    }

    fun destroy() {
        logger.apply {
            "destroy - ${this@TormeraAdView.hashCode()}".d()
        }

        // clean up; the listener is removed while attached, when viewTreeObserver is the window's
        viewTreeObserver.removeOnGlobalLayoutListener(this)
        (parent as? ViewGroup)?.run { runCatching { removeView(this@TormeraAdView) } }
        // Removal from the parent ignores failures through runCatching; the view is then hidden
        // and marked not showing, so a later show starts from a clean state.
        visibility = GONE
        showing.set(false)

        setOnClickListener(null)
        buttonLayout.setOnClickListener(null)
        // Dropping the Activity reference keeps the destroyed view from holding on to it.
        activity = null
    }

    /**
     * Only the first call creates and attaches a handler, and later calls keep it even if they
     * pass another Activity. It must run before show, because show registers the layout listener
     * only when a handler already exists.
     */
    fun enableAutomaticNotchSupport(activity: Activity) {
        logger.d {
            "[NotchSupport]: automatically enabling notch support for adView activity"
        }
        if (notchSupport == null) {
            NotchHandler().apply {
                // Stores the window's current cutout mode in the Activity intent under this extra
                // before attaching; below Android R the stored value is null.
                activity.intent.putExtra(
                    "pAOKCM",
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.window?.attributes?.layoutInDisplayCutoutMode else null
                )
                attach(activity)
            }.also { notchSupport = it }
        }
    }

    fun hide() {
        logger.apply {
            "hide attempt - ${this@TormeraAdView.hashCode()}".d()
        }
        // Returns early unless the view was showing, so a repeated hide leaves activity and
        // visibility unchanged.
        if (!showing.getAndSet(false)) {
            return
        }

        activity = null
        visibility = GONE
        viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    override fun onGlobalLayout() {
        notchSupport?.run {
            val orientation = resources.configuration.orientation

            // Adjusts once per orientation: a layout pass with the same orientation as the last
            // adjustment is skipped, so the view is not shifted again on every layout.
            if (lastOrientation == null || orientation != lastOrientation) {
                // Current bounds in parent coordinates; for example x=0, y=40, width 320 and
                // height 50 give Rect(0, 40, 320, 90).
                val viewRect = Rect(x.toInt(), y.toInt(), x.toInt() + width, y.toInt() + height)

                val offsets = computeOffsets(
                    context,
                    Rect(0, 0, 0, 0),
                    viewRect
                )

                logger.d {
                    "[NotchSupport]: content rect: $viewRect, otherwise rect: $offsets"
                }

                val layoutParams = layoutParams as LayoutParams
                // Tests that every bit of the mask is set; for example, gravity
                // TOP|CENTER_HORIZONTAL passes both the CENTER_HORIZONTAL check and the TOP check.
                val hasGravity = { gravity: Int -> (layoutParams.gravity and gravity) == gravity }

                // A horizontally centered view moves on the vertical axis: down by the top offset
                // at TOP, up by the bottom offset at BOTTOM, and not at all with neither.
                if ((layoutParams.gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                    when {
                        hasGravity(Gravity.TOP) -> y = (y + offsets.top.toOffset())

                        hasGravity(Gravity.BOTTOM) -> y = (y - offsets.bottom.toOffset())
                    }
                } else if (hasGravity(Gravity.CENTER_VERTICAL)) {
                    when {
                        hasGravity(Gravity.START) -> x = (x + offsets.left.toOffset())

                        hasGravity(Gravity.END) -> x = (x - offsets.right.toOffset())
                    }
                }

                requestLayout()

                // Recorded after adjusting, so later layout passes in the same orientation are
                // skipped.
                lastOrientation = orientation
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    internal fun updateContent(adViewContext: AdViewContext) {
        throw NullPointerException()
    }

    @Suppress("UNUSED_PARAMETER")
    internal fun updateListener(adViewActionListener: AdViewActionListener, listener: AdViewListener) {
    }

    /**
     * After an install click the icon shows and the text hides; INVISIBLE keeps both views' space,
     * so the button does not resize.
     */
    internal fun onInstallClickUpdateUI(installClicked: Boolean) {
        textView.visibility = if (installClicked) INVISIBLE else VISIBLE
        iconView.visibility = if (installClicked) VISIBLE else INVISIBLE
    }

    fun show(activity: Activity) {
        logger.apply {
            "show attempt - ${this@TormeraAdView.hashCode()}".d()
        }

        // Updated on every call, even when the view is already showing, so clicks report the most
        // recent Activity.
        this.activity = activity
        if (!showing.getAndSet(true)) {
            visibility = VISIBLE
            // Registers only if notch support was enabled beforehand; enabling it while the view
            // is already showing adds no listener.
            if (notchSupport != null) {
                viewTreeObserver.addOnGlobalLayoutListener(this)
            }
        }
    }

    private companion object {

        /**
         * adView.activity may be null after hide or destroy, and it is forwarded unchanged.
         */
        private fun onCtaBannerClicked(clickListener: CtaClickListener, adView: TormeraAdView, view: View) {
            clickListener.onCtaClick(adView.activity, ClickSource.CTA_BANNER)
        }

        private fun onFullscreenCtaClicked(clickListener: CtaClickListener, adView: TormeraAdView, view: View) {
            clickListener.onCtaClick(adView.activity, ClickSource.FULLSCREEN_CTA_BANNER)
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onAdViewFullscreenCtaClicked(adViewContext: AdViewContext, adView: TormeraAdView, view: View) {
            throw NullPointerException()
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onAdViewBannerClicked(adViewContext: AdViewContext, adView: TormeraAdView, view: View) {
            throw NullPointerException()
        }

    }
}
