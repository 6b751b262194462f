/*
 * Moves a swipe offset by a drag delta at once, without animation.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun dragSwipeOffset(
    swipeOffset: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    swipeMaxPx: Float,
) {
    // With value 50, drag 30 and swipeMaxPx 60 the result is 60; negative totals become 0.
    val newValue = (swipeOffset.value + dragAmount).coerceIn(0f, swipeMaxPx)
    swipeOffset.snapTo(newValue)
}
