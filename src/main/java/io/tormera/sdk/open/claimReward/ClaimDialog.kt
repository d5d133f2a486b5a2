/*
 * Draws the claim dialog from a ClaimDialogModel over a dimmed full-screen backdrop, with every
 * piece of state it reads owned by the caller. The transition, lifecycle event, expandReward and
 * isClicked are only read here. isClicked is never written here, so the caller's onClick has to
 * set it for the button to stay disabled after one press.
 */
package io.tormera.sdk.open.claimReward

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import hd.ButtonStyle
import hd.ClaimDialogModel

/**
 * The claim dialog: its title; the reward's image and count while [expandReward] is set; its message
 * and one button. [transition] fades it in and out. The button takes a press only while the screen
 * is resumed and it has not been pressed before.
 */
@Composable
internal fun ClaimDialog(
	model: ClaimDialogModel,
	transition: MutableTransitionState<Boolean>,
	lifeCycle: Lifecycle.Event,
	expandReward: MutableState<Boolean>,
	isClicked: MutableState<Boolean>,
	onClick: () -> Unit
) {
	// The backdrop sits outside AnimatedVisibility, so it stays drawn at half opacity while the
	// card fades out and after the card is gone.
	Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
		// Both fades take 300 ms. The caller can tell that the exit has finished once transition
		// is idle with its current state false.
		AnimatedVisibility(visibleState = transition, enter = fadeIn(tween(300)), exit = fadeOut(tween(300))) {
			Card(Modifier.padding(24.dp)) {
				Column(
					Modifier.padding(24.dp),
					verticalArrangement = Arrangement.spacedBy(16.dp),
					horizontalAlignment = Alignment.CenterHorizontally
				) {
					Text(model.title, style = MaterialTheme.typography.h6)
					// expandReward only allows the reward row. Each part of the row is also
					// skipped when its model value is null.
					if (expandReward.value) {
						// The image's description is the model's message, so a reader of texts and
						// descriptions meets the message twice when the image is shown.
						model.image?.let { Image(it, contentDescription = model.message, modifier = Modifier.size(96.dp)) }
						// A count of 3 is drawn as "×3".
						model.count?.let { Text("×$it", style = MaterialTheme.typography.h4) }
					}
					Text(model.message, textAlign = TextAlign.Center)
					// Both conditions must hold for a press to count. If lifeCycle is ON_START, or
					// ON_PAUSE after a resume, the button is disabled, and so it is once isClicked
					// is true. INSTALL uses a fixed green and any other style uses the theme's
					// primary colour.
					Button(
						onClick = onClick,
						enabled = !isClicked.value && lifeCycle == Lifecycle.Event.ON_RESUME,
						colors = ButtonDefaults.buttonColors(
							backgroundColor = if (model.buttonStyle == ButtonStyle.INSTALL) Color(0xFF2E7D32) else MaterialTheme.colors.primary,
							contentColor = Color.White
						)
					) {
						Text(model.buttonText)
					}
				}
			}
		}
	}
}
