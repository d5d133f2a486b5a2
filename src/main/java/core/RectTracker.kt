package core

import android.app.Activity
import android.graphics.Rect
import android.view.View
import androidx.core.view.ViewCompat

/**
 * Keeps a screen's sections (its buttons, in window coordinates) out of the system's edge gestures,
 * so that a swipe starting on one presses it instead of going back.
 */
class RectTracker {
  private val sections = mutableListOf<Rect>()
  private var view: View? = null

  fun attach(activity: Activity) {
    view = activity.window.decorView
    exclude()
  }

  /** The section that had the bounds [old] has [new] now. */
  fun update(old: Rect, new: Rect) {
    sections -= old
    sections += new
    exclude()
  }

  private fun exclude() {
    view?.let { ViewCompat.setSystemGestureExclusionRects(it, sections.toList()) }
  }
}
