package core

import androidx.activity.ComponentActivity

/** The base of the SDK's screens. */
open class SdkActivity : ComponentActivity()

typealias BaseActivity = SdkActivity

/** Made by the ad screen; nothing is buffered in it yet. */
class EventBuffer
