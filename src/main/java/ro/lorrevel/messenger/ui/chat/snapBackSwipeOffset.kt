/*
 * Returns a swipe offset to zero by animating, suspending until the animation ends or is
 * interrupted.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapBackSwipeOffset(
    swipeOffset: Animatable<Float, AnimationVector1D>,
) {
    swipeOffset.animateTo(0f)
}
