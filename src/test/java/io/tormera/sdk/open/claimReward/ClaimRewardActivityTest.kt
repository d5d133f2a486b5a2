/*
 * Tests the claim-reward dialog activity under Robolectric. Each launch builds a
 * ClaimCommunication from the shared config observable, the reward list, a rewards sink, an
 * analytics sender and a callback that counts closings, then writes it into the intent. Tests
 * press buttons, post errors or change the config, and then check the texts shown and whether the
 * dialog is finishing. After pause, stop and destroy they check what reached the sink and
 * analytics and how often the callback ran. Frames are paused before each test, so changes appear
 * only after idleFrames().
 */
package io.tormera.sdk.open.claimReward

import android.content.Intent
import core.Observable
import hd.AnalyticsSender
import hd.ClaimCommunication
import hd.ClaimConfig
import hd.ClaimHub
import hd.CommunicationStore
import hd.ConfigProvider
import hd.Connectivity
import hd.ErrorCodes
import hd.ImageLoader
import hd.NetworkTokens
import hd.Reward
import hd.RewardsSink
import io.tormera.sdk.ClaimRewardError
import io.tormera.sdk.ClaimRewardError.ClaimRewardErrorType
import io.tormera.sdk.idleFrames
import io.tormera.sdk.pauseFrames
import io.tormera.sdk.press
import io.tormera.sdk.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ClaimRewardActivityTest {
	private val app = RuntimeEnvironment.getApplication()
	/**
	 * This config is shared by all launches in a test. Setting enabled to false shows the
	 * unavailable dialog, both at launch and while the dialog is open.
	 */
	private val config = Observable<ClaimConfig?>(null)
	private val sink = RewardsSink()
	private val analytics = AnalyticsSender()
	/**
	 * This counts the communication's closing callback, and every test that closes the dialog
	 * expects exactly one call.
	 */
	private var finished = 0
	/**
	 * The image points at a real drawable file so the loader has something it can read, while
	 * reward c has no image.
	 */
	private val image = File("src/main/res/drawable/back.png").toURI().toString()
	/**
	 * Rewards a and b share an image, so the grouped dialog shows "Gems a" with ×2, and the
	 * ungrouped one counts all three as ×3.
	 */
	private val rewards = listOf(reward("a", image), reward("b", image), reward("c", null))

	@Before
	fun start() = pauseFrames()

	private fun reward(id: String, url: String?) = Reward(id, Reward.Details(Reward.Image(url, "Gems $id")))

	/**
	 * The grouped flag goes to ConfigProvider. Leaving the communication out of the intent makes
	 * the activity finish at once.
	 */
	private fun launch(grouped: Boolean = true, withCommunication: Boolean = true) = Robolectric.buildActivity(
		ClaimRewardActivity::class.java,
		Intent(app, ClaimRewardActivity::class.java).also {
			val communication = ClaimCommunication(
				ConfigProvider(config, grouped), NetworkTokens(config), rewards, ImageLoader(app), sink, analytics
			) { finished++ }
			if (withCommunication) CommunicationStore.write(communication, it)
		}
	).setup().also { idleFrames(400) }

	/**
	 * This builds the expected analytics list for one outcome: the code mapped from the key, with
	 * null for a normal claim, paired with Connectivity.OFFLINE.
	 */
	private fun code(key: String?) = listOf(ErrorCodes.ErrorMapper.mapCode(key) to Connectivity.OFFLINE)

	@Test
	fun showsTheRewardsAndReportsTheClaimWhenTheUserPressesInstall() {
		val claim = launch()
		val dialog = claim.get()
		val viewModel = dialog.viewModel
		assertEquals(listOf("Welcome back online!", "Gems a", "×2", "Gems a", "Install"), dialog.texts())

		dialog.press("Install")
		// Pressing Install does not finish the dialog straight away, and it only finishes after
		// further frames run.
		assertFalse(dialog.isFinishing)
		idleFrames(300)
		assertTrue(dialog.isFinishing)

		claim.pause().stop().destroy()
		assertEquals(listOf("a", "b", "c"), sink.rewards.map { it.id })
		assertNull(sink.error)
		assertEquals(code(null), analytics.events)
		assertEquals(1, finished)

		// After destroy, a config change no longer reaches the view model, so claimEnabled keeps
		// its old value of true.
		config.set(ClaimConfig(enabled = false))
		assertTrue("the network token is cancelled", viewModel.claimEnabled)
	}

	@Test
	fun aRotationKeepsTheDialogOpenAndReportsNothing() {
		// Robolectric's recreate needs the new window laid out at once, which a paused Choreographer would not do.
		ShadowChoreographer.setPaused(false)
		val claim = launch()
		val viewModel = claim.get().viewModel
		// Recreating the activity neither calls the closing callback nor sends analytics, and the
		// recreated dialog still offers Install.
		claim.recreate().also { idleFrames(400) }
		assertEquals(0, finished)
		assertEquals(emptyList<Any>(), analytics.events)
		assertTrue("Install" in claim.get().texts())

		claim.get().press("Install")
		idleFrames(300)
		claim.pause().stop().destroy()
		assertEquals(1, finished)
		assertEquals(code(null), analytics.events)
		config.set(ClaimConfig(enabled = false))
		assertTrue("no network token is left", viewModel.claimEnabled)
	}

	@Test
	fun ungroupedCountsEveryRewardAndIgnoresBackAndAClosedByTheAppIsReportedSo() {
		val claim = launch(grouped = false)
		assertTrue("×3" in claim.get().texts())

		// Back is ignored by this dialog.
		claim.get().onBackPressedDispatcher.onBackPressed()
		assertFalse(claim.get().isFinishing)

		// Closing the dialog from code is reported under FORCE_CLOSED_BY_APPLICATION's key.
		claim.get().finish()
		claim.pause().stop().destroy()
		assertEquals(code(ClaimRewardErrorType.FORCE_CLOSED_BY_APPLICATION.key), analytics.events)
	}

	@Test
	fun rewardsThatCanNotBeClaimedAreUnavailable() {
		val unavailable = listOf("Reward unavailable", "This reward can no longer be claimed.", "OK")
		config.set(ClaimConfig(enabled = false))
		val disabled = launch()
		assertEquals(unavailable, disabled.get().texts())
		disabled.pause().stop().destroy()
		// An unavailable dialog hands no rewards to the sink.
		assertEquals(emptyList<String>(), sink.rewards)

		config.set(ClaimConfig(enabled = true))
		val claim = launch()
		assertTrue("Install" in claim.get().texts())
		config.set(ClaimConfig(enabled = false))
		idleFrames()
		assertEquals(unavailable, claim.get().texts())
		claim.pause().stop().destroy()
		assertEquals(emptyList<String>(), sink.rewards)
	}

	@Test
	fun anErrorClosesItAndIsReported() {
		val claim = launch()
		val error = ClaimRewardError(ClaimRewardErrorType.NO_CONNECTION)
		// An error posted on the view model's events closes the dialog. The sink then receives
		// that error, and analytics receives its mapped code.
		claim.get().viewModel.events.postValue(error)
		idleFrames()
		assertTrue(claim.get().isFinishing)

		claim.pause().stop().destroy()
		assertEquals(error, sink.error)
		assertEquals(listOf(ErrorCodes.ErrorMapper.map(error) to Connectivity.OFFLINE), analytics.events)
		assertEquals(1, finished)
	}

	@Test
	fun withoutCommunicationTheClosureIsKeptInTheAppsStorage() {
		val claim = launch(withCommunication = false)
		assertTrue(claim.get().isFinishing)
		claim.pause().stop().destroy()

		val key = ClaimRewardErrorType.FORCE_CLOSED_BY_SYSTEM.key
		val stored = ClaimHub.storage(app).source()
		// The loop polls up to 50 times at 100 ms each, about 5 seconds in total, for the key to
		// appear before it is read.
		for (wait in 1..50) if (!stored.contains(key)) Thread.sleep(100)
		// A launch without communication stores exactly one count under FORCE_CLOSED_BY_SYSTEM's
		// key.
		assertEquals(1, stored.getInt(key, 0))
	}
}
