package hd

import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.tormera.sdk.ClaimRewardError
import core.Observable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What the claim dialog shows. */
sealed interface ClaimState {
	data class Ready(val count: Int, val title: String, val image: ImageBitmap?) : ClaimState

	object Unavailable : ClaimState
}

/** The claim dialog's state, kept while its activity is re-created. */
class ClaimRewardViewModel : ViewModel() {
	/** An error posted here closes the dialog. */
	val events = MutableLiveData<ClaimRewardError?>()

	var communication: ClaimCommunication? = null
		private set

	/** Whether rewards may be claimed. */
	var claimEnabled = true

	private val states = MutableStateFlow<ClaimState>(ClaimState.Unavailable)
	val state: StateFlow<ClaimState> = states
	val stateSeed: ClaimState
		get() = states.value

	lateinit var networkToken: Observable.Subscription
	var availableRewards: List<Reward> = emptyList()

	/** The rewards claimed. */
	var rewards: List<Reward> = emptyList()
		private set

	var destroyed = false
	var closedByUser = false

	fun initialize(communication: ClaimCommunication) {
		this.communication = communication
	}

	fun post(state: ClaimState) {
		states.value = state
	}

	fun currentRewards(): List<Reward> = availableRewards

	/** Claims [rewards] while claiming is enabled; otherwise claims none and shows them unavailable. */
	fun start(rewards: List<Reward>) {
		this.rewards = if (claimEnabled) rewards else emptyList()
		if (!claimEnabled) post(ClaimState.Unavailable)
	}
}

/** Hears each new claim config; once rewards can no longer be claimed, the claim is dropped and the dialog says so. */
class ConfigListener(private val viewModel: ClaimRewardViewModel) : (ClaimConfig?) -> Unit {
	override fun invoke(config: ClaimConfig?) {
		if (config?.enabled() == false) {
			viewModel.claimEnabled = false
			viewModel.start(viewModel.currentRewards())
		}
	}
}
