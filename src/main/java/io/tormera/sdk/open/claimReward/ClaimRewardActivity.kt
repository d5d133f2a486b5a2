/*
 * Reads the caller's communication from the launching intent, seeds the view model with a Ready
 * state and draws a Compose dialog. Two shared flows drive the dialog: closing animates it out,
 * and windowFocus makes it look paused when the window loses focus. Closing comes from onClose,
 * which emits false, waits, then finishes; any error posted to the view model finishes at once. On
 * destroy, one of three paths reports the outcome: a forced close from stored state, a posted
 * error, or a normal finish with analytics. The status bar is hidden again on create, resume and
 * each focus change.
 */
package io.tormera.sdk.open.claimReward

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.tormera.sdk.ClaimRewardError
import io.tormera.sdk.ClaimRewardError.ClaimRewardErrorType
import io.tormera.sdk.TormeraReward
import hd.AdViewLogger
import hd.ButtonStyle
import hd.ClaimCommunication
import hd.ClaimDialogModel
import hd.ClaimHub
import hd.ClaimRewardHost
import hd.ClaimRewardViewModel
import hd.ClaimState
import hd.CommunicationStore
import hd.ConfigListener
import hd.Connectivity
import hd.ErrorCodes
import hd.LoggerFactory
import hd.NotchSupport
import hd.TormeraTheme
import hd.R
import hd.ReportClosure
import hd.RewardKeyProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Shows the claim-reward dialog for the rewards handed over with the launching intent and
 * reports the outcome to the caller's listener when the activity is destroyed.
 */
internal class ClaimRewardActivity : ComponentActivity(), ClaimRewardHost, ViewTreeObserver.OnWindowFocusChangeListener {

	private val logger = AdViewLogger(LoggerFactory.get(ClaimRewardActivity::class.java))

	/**
	 * With no replay, a value emitted while nothing collects is dropped; the content starts from
	 * true, so the dialog begins unpaused.
	 */
	private val windowFocus = MutableSharedFlow<Boolean>()
	/**
	 * Only onClose emits, and only false; the content starts from true, so the transition opens
	 * first and closes on that emit.
	 */
	private val closing = MutableSharedFlow<Boolean>()

	private val notchSupport = NotchSupport()
	val viewModel: ClaimRewardViewModel by viewModels()

	/**
	 * The error stays in the LiveData, so onDestroy reads it back through events.value to pick its
	 * report path.
	 */
	private fun onErrorReceived(error: ClaimRewardError?) {
		logger.log("onError - ${error?.type}")
		finish()
	}

	override fun onClose() {
		// The scope is not tied to the activity, so the delayed finish still runs; the 300 ms wait
		// lets the closing transition play before finish.
		CoroutineScope(Dispatchers.Main).launch {
			closing.emit(false)

			delay(300)

			finish()
		}
	}

	/**
	 * Returns without change if no content view is found.
	 */
	fun setFocusListenerEnabled(isEnabled: Boolean) {
		val layout = findViewById<FrameLayout?>(android.R.id.content) ?: return
		layout.rootView.viewTreeObserver.run {
			if (isEnabled) {
				addOnWindowFocusChangeListener(this@ClaimRewardActivity)
			} else {
				removeOnWindowFocusChangeListener(this@ClaimRewardActivity)
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Registered before the communication is read so that the forced-close error posted in the
		// catch below also finishes the activity.
		viewModel.events.observe(this) { error ->
			onErrorReceived(error)
		}

		val communication: ClaimCommunication

		try {
			communication = CommunicationStore.read(intent)
		} catch (_: IllegalStateException) {
			// No communication is available for this activity; report a forced close so the
			// error observer finishes the activity.
			viewModel.events.postValue(ClaimRewardError(ClaimRewardErrorType.FORCE_CLOSED_BY_SYSTEM))

			// Returns before initialize and setContent, so no dialog is drawn; onDestroy treats
			// the null viewModel.communication as a forced close.
			return
		}

		viewModel.run {
			initialize(communication)

			val config = communication.configProvider.getConfig()

			// A missing config leaves claiming enabled.
			claimEnabled = config?.enabled() ?: true

			val rewards = communication.rewards
			// first() throws on an empty list; the first reward's image title and URL are used for
			// the whole dialog.
			val reward = rewards.first()
			val rewardImage = reward.details.image

			// Without a URL nothing is loaded and Ready gets a null image.
			val image = rewardImage.url?.let { communication.imageLoader.load(it) }

			val isGroupedByAddress = communication.configProvider.isEnabledForRewards()

			// Example: three rewards, two sharing a key, count as 2 with grouping on and 3 with it
			// off.
			val uniqueRewardCount = if (isGroupedByAddress) {
				rewards.distinctBy { RewardKeyProvider.keyOf(it) }.size
			} else {
				rewards.size
			}

			post(ClaimState.Ready(uniqueRewardCount, rewardImage.title, image))
			// onDestroy cancels this token on a configuration change and on both paths that report
			// through the communication.
			networkToken = communication.networkTokens.register(ConfigListener(this))
			availableRewards = communication.rewards
		}

		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		setWindowInsetsHidden(this)
		notchSupport.attach(this)

		// Bound to this activity's lifecycle, so Back does not close the dialog while it is shown.
		onBackPressedDispatcher.addCallback(this, onBackPressed = BackPressIgnorer)
		setContent {
			// Mirrors the latest lifecycle event; the observer is removed when the owner changes
			// or the content leaves composition.
			val lifecycleState = remember { mutableStateOf(Lifecycle.Event.ON_CREATE) }
			val lifecycleOwner = LocalLifecycleOwner.current

			DisposableEffect(lifecycleOwner) {
				val observer = LifecycleEventObserver { _, event ->
					lifecycleState.value = event
				}
				lifecycleOwner.lifecycle.addObserver(observer)
				onDispose {
					lifecycleOwner.lifecycle.removeObserver(observer)
				}
			}

			val hasFocus by windowFocus.collectAsState(true)
			val isOpen by closing.collectAsState(true)
			val transition = remember { MutableTransitionState(false) }

			// The transition starts at false and targets true on first composition, so the dialog
			// animates in; closing's false animates it out.
			LaunchedEffect(isOpen) {
				transition.targetState = isOpen
			}

			// Returning focus re-hides the status bar, which can reappear while focus is
			// elsewhere.
			LaunchedEffect(hasFocus) {
				if (hasFocus) setWindowInsetsHidden(this@ClaimRewardActivity)
			}

			// Without window focus the dialog is treated as paused.
			val lifeCycle = if (hasFocus) lifecycleState.value else Lifecycle.Event.ON_PAUSE
			val state = viewModel.state.collectAsState(viewModel.stateSeed)
			val claimState = state.value
			val expandReward = remember { mutableStateOf(false) }

			// The reward area is expanded only while the state is Ready.
			LaunchedEffect(claimState) {
				expandReward.value = claimState is ClaimState.Ready
			}

			val context: Context = this@ClaimRewardActivity

			// Ready gives the install dialog with count and image; Unavailable gives a message
			// with an OK button and no count or image.
			val dialogModel = when (claimState) {
				is ClaimState.Ready -> {
					ClaimDialogModel(
						context.getString(R.string.welcome_back_online),
						claimState.title,
						context.getString(R.string.install),
						ButtonStyle.INSTALL,
						claimState.count,
						claimState.image
					)
				}

				is ClaimState.Unavailable -> {
					ClaimDialogModel(
						context.getString(R.string.reward_unavailable_title),
						context.getString(R.string.reward_unavailable_message),
						context.getString(R.string.ok),
						ButtonStyle.PRIMARY,
						null,
						null
					)
				}
			}

			val hapticFeedback = LocalHapticFeedback.current
			val isClicked = remember { mutableStateOf(false) }

			// closedByUser is set before onClose so that onDestroy logs a user close rather than a
			// close by the application.
			val onClick = {
				isClicked.value = true
				viewModel.closedByUser = true
				hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)

				onClose()
			}

			TormeraTheme(dynamicColor = false) {
				ClaimDialog(
					dialogModel,
					transition,
					lifeCycle,
					expandReward,
					isClicked,
					onClick
				)
			}
		}

		// Called after setContent so the content view exists for the lookup.
		setFocusListenerEnabled(true)
		viewModel.run { start(currentRewards()) }
	}

	override fun onDestroy() {
		super.onDestroy()

		// Removing the listener stops the tree observer from holding this activity.
		setFocusListenerEnabled(false)
		// A configuration change re-creates the activity and the dialog goes on: nothing is reported,
		// and onCreate registers the network token again.
		if (isChangingConfigurations) {
			// Skipped when no communication was read, because then onCreate registered no token.
			if (viewModel.communication != null) viewModel.networkToken.cancel()
			return
		}
		viewModel.apply { destroyed = true }

		// Null unless an error was posted during this activity's life.
		var error = viewModel.events.value

		// A missing communication replaces any posted error with a forced close.
		if (viewModel.communication == null) {
			error =
				ClaimRewardError(type = ClaimRewardErrorType.FORCE_CLOSED_BY_SYSTEM)
		}

		if (error?.type == ClaimRewardErrorType.FORCE_CLOSED_BY_SYSTEM) {
			// The caller's communication is gone, so the closure is reported from the stored state.
			val hub = ClaimHub.storage(applicationContext)
			val source = hub.source()
			val sink = hub.sink()

			// Runs on the IO dispatcher in a scope that outlives the destroyed activity.
			CoroutineScope(Dispatchers.IO).launch {
				ReportClosure(
					sink,
					error,
					source
				)
			}
		} else {
			// Reward ids are sent back on both remaining paths, even when an error follows.
			val rewards = viewModel.rewards.map { TormeraReward(it.id) }
			val communication = viewModel.communication ?: return

			communication.rewardsSink.send(rewards)

			// The error path reports the error, finishes the communication, logs the mapped error
			// code, cancels the token and writes the communication back.
			if (error != null) {
				with(viewModel) {
					communication.rewardsSink.report(error)
					communication.onFinished()
					communication.analytics.sink().send(ErrorCodes.ErrorMapper.map(error), connectionType = Connectivity.OFFLINE)
					networkToken.cancel()
					CommunicationStore.write(communication)
				}
			} else {
				val closedByUser = viewModel.closedByUser
				with(viewModel) {
					// Without a button click, the close is logged with the
					// FORCE_CLOSED_BY_APPLICATION code; a click logs the code mapped from null.
					if (!closedByUser) {
						communication.analytics.sink().send(
							ErrorCodes.ErrorMapper.mapCode(ClaimRewardErrorType.FORCE_CLOSED_BY_APPLICATION.key),
							connectionType = Connectivity.OFFLINE
						)
					} else {
						communication.analytics.sink().send(ErrorCodes.ErrorMapper.mapCode(null), connectionType = Connectivity.OFFLINE)
					}

					// On a normal finish the sink is cleared instead of given an error.
					communication.rewardsSink.clear()
					communication.onFinished()
					networkToken.cancel()
					CommunicationStore.write(communication)
				}
			}
		}
	}

	override fun onResume() {
		super.onResume()

		// Re-hides the status bar each time the activity returns to the foreground.
		setWindowInsetsHidden(this)
	}

	override fun onWindowFocusChanged(hasFocus: Boolean) {
		super.onWindowFocusChanged(hasFocus)

		// emit suspends, so it runs in a coroutine; the bars are hidden again on every focus
		// change, gained or lost.
		CoroutineScope(Dispatchers.Main).launch {
			setWindowInsetsHidden(this@ClaimRewardActivity)
			windowFocus.emit(hasFocus)
		}
	}

	/**
	 * Walks ContextWrapper base contexts until it reaches an Activity; if the chain ends without
	 * one, nothing is changed. With this activity passed in, the loop stops at once.
	 */
	private fun setWindowInsetsHidden(context: Context) {
		var contextInner: Context?

		var activity: Activity? = null

		contextInner = context

		while (true) {
			if (contextInner is Activity) {
				activity = contextInner
				break
			} else if (contextInner is ContextWrapper) {
				contextInner = contextInner.baseContext
				continue
			} else {
				activity = null
				break
			}
		}

		activity?.window?.let {
			val controller = WindowInsetsControllerCompat(it, it.decorView)
			controller.hide(WindowInsetsCompat.Type.statusBars())
			// Hidden bars show only briefly after a swipe, then hide again.
			controller.systemBarsBehavior =
				WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
		}
	}
}
