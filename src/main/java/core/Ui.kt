package core

import android.graphics.Rect
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.toAndroidRect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.roundToIntRect

object Buttons {
  /** An image that is pressed like a button. */
  @Composable
  fun ImageButton(modifier: Modifier, onClick: () -> Unit, @DrawableRes imageResId: Int) {
    Image(
      painter = painterResource(imageResId),
      contentDescription = null,
      modifier = modifier.clickable(onClick = onClick)
    )
  }
}

object Themes {
  @Composable
  fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
  }
}

object UiUtils {
  /** True on a tablet: the screen's smaller side is at least 600 dp. */
  @Composable
  fun isLargeScreen(): Boolean = LocalConfiguration.current.smallestScreenWidthDp >= 600

  /** Draws the element only once its section's bounds are known (not empty). */
  fun withSectionRect(modifier: Modifier, sectionRect: Rect): Modifier =
    modifier.alpha(if (sectionRect.isEmpty) 0f else 1f)

  /**
   * Hands the element's bounds in the window to [rectTracker] and [onUpdateSectionBounds] whenever
   * they differ from [sectionBounds], the ones last handed on.
   */
  fun trackSectionBounds(
    modifier: Modifier,
    sectionBounds: Rect,
    rectTracker: RectTracker,
    onUpdateSectionBounds: (Rect) -> Unit
  ): Modifier = modifier.onGloballyPositioned {
    val bounds = it.boundsInWindow().roundToIntRect().toAndroidRect()
    if (bounds != sectionBounds) {
      rectTracker.update(sectionBounds, bounds)
      onUpdateSectionBounds(bounds)
    }
  }
}
