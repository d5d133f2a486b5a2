package hd

import android.app.Activity
import android.os.Build
import android.view.WindowManager

/** Lets a screen's content reach into a display cutout along the short edges. */
class NotchSupport {
	fun attach(activity: Activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			activity.window.attributes = activity.window.attributes.apply {
				layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
			}
		}
	}
}
