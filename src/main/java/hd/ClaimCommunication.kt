package hd

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import io.tormera.sdk.ClaimRewardError
import io.tormera.sdk.TormeraReward
import core.IntentRegistry
import core.Observable

/** What the SDK hands the claim dialog for the rewards waiting to be claimed. */
class ClaimCommunication(
	val configProvider: ConfigProvider,
	val networkTokens: NetworkTokens,
	val rewards: List<Reward>,
	val imageLoader: ImageLoader,
	val rewardsSink: RewardsSink,
	val analytics: AnalyticsSender,
	val onFinished: () -> Unit
)

/** The claim communications, each found by the key that its Intent names. */
object CommunicationStore {
	private val registry = IntentRegistry<ClaimCommunication>("hd.claimCommunication")

	/** @throws IllegalStateException when [intent] names no communication kept here. */
	fun read(intent: Intent): ClaimCommunication = registry.fromIntent(intent)

	/** Keeps [communication] and, when an Intent is given, names it there. */
	fun write(communication: ClaimCommunication, intent: Intent? = null) {
		registry.register(communication, intent)
	}
}

class Reward(val id: String, val details: Details) {
	class Details(val image: Image)

	class Image(val url: String?, val title: String)
}

/** Rewards with one key count once: the same image address is the same offer. */
object RewardKeyProvider {
	fun keyOf(reward: Reward): String = reward.details.image.url ?: reward.id
}

/** The claim settings, as the SDK's config says them; [config] is null until one has come. */
class ConfigProvider(private val config: Observable<ClaimConfig?>, private val groupedRewards: Boolean) {
	fun getConfig(): ClaimConfig? = config.current()

	/** Whether rewards sharing a key count once. */
	fun isEnabledForRewards(): Boolean = groupedRewards
}

class ClaimConfig(private val enabled: Boolean) {
	/** Whether rewards may be claimed. */
	fun enabled(): Boolean = enabled
}

/** Tells the listeners registered here each new config; a listener stops hearing when its token is cancelled. */
class NetworkTokens(private val config: Observable<ClaimConfig?>) {
	fun register(listener: ConfigListener): Observable.Subscription = config.observe(listener)
}

/** Loads the reward images that the SDK keeps on the device (file: and content: URLs). */
class ImageLoader(private val context: Context) {
	fun load(url: String): ImageBitmap? = runCatching {
		context.contentResolver.openInputStream(Uri.parse(url))?.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
	}.getOrNull()
}

/**
 * Where the dialog leaves its outcome for the SDK, which hands it to the app once the
 * communication's onFinished is called. A communication is written back and used again, so a
 * clean close clears the error an earlier one left.
 */
class RewardsSink {
	var rewards: List<TormeraReward> = emptyList()
		private set
	var error: ClaimRewardError? = null
		private set

	fun send(rewards: List<TormeraReward>) {
		this.rewards = rewards
	}

	fun report(error: ClaimRewardError) {
		this.error = error
	}

	fun clear() {
		error = null
	}
}
