package hd

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import core.Themes

/** The screen that shows the claim dialog; it closes after the dialog's closing transition. */
interface ClaimRewardHost {
	fun onClose()
}

/** What the claim dialog shows; [count] and [image] are null when there is no reward to show. */
class ClaimDialogModel(
	val title: String,
	val message: String,
	val buttonText: String,
	val buttonStyle: ButtonStyle,
	val count: Int?,
	val image: ImageBitmap?
)

enum class ButtonStyle {
	INSTALL, PRIMARY
}

/** The claim dialog's theme. Its colours are fixed: [dynamicColor] is not offered. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun TormeraTheme(dynamicColor: Boolean, content: @Composable () -> Unit) {
	Themes.AppTheme(content)
}
