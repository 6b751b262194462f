/*
 * Animates a swipe offset back to zero with the Animatable's default animation spec.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun resetSwipeOffset(
    swipeOffset: Animatable<Float, AnimationVector1D>,
) {
    swipeOffset.animateTo(0f)
}
