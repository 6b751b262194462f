package ro.lorrevel.messenger.ui.chat

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Bubble outline with a subtle tail at the top corner. The tail is a soft NE triangle for
 * outgoing messages (right) and a NW notch for incoming ones (left) – visible but not heavy.
 */
internal class ChatBubbleShape(
    private val isMine: Boolean,
    private val hasTail: Boolean,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        // The body is inset by the tail width whether or not a tail is drawn, so bubbles on one
        // side keep the same body width with or without a tail.
        val tailW = with(density) { BubbleTailWidth.toPx() }
        val cornerRadius = with(density) { 10.dp.toPx() }

        // Body, inset on the side where the tail sits so the bubble never overlaps it.
        val bodyLeft: Float
        val bodyRight: Float
        if (isMine) {
            bodyLeft = 0f
            bodyRight = size.width - tailW
        } else {
            bodyLeft = tailW
            bodyRight = size.width
        }

        val cr = CornerRadius(cornerRadius)
        // Mirror-flatten the top corner on the side where the tail anchors. Mine has the
        // tail on the right (top-right flat), theirs on the left (top-left flat).
        val flatTL = !isMine && hasTail
        val flatTR = isMine && hasTail
        val topLeft = if (flatTL) CornerRadius.Zero else cr
        val topRight = if (flatTR) CornerRadius.Zero else cr
        // The rounded body alone is the whole outline when there is no tail.
        val path = Path().apply {
            addRoundRect(
                RoundRect(
                    bodyLeft, 0f, bodyRight, size.height,
                    topLeftCornerRadius = topLeft,
                    topRightCornerRadius = topRight,
                    bottomRightCornerRadius = cr,
                    bottomLeftCornerRadius = cr
                )
            )
        }
        if (!hasTail) return Outline.Generic(path)

        // Subtle tail: short slanted flap reaching slightly outward, only at the top where
        // it visually attaches to the bubble's flat corner. NOT a heavy chat-app triangle.
        val flap = Path().apply {
            if (isMine) {
                // The flap starts 1 px inside the body, so the union leaves no hairline gap
                // between flap and body.
                moveTo(bodyRight - 1f, 0f)
                lineTo(size.width, 0f)
                // The flap drops to 1.4 times the tail width along the body edge; with a 6 px tail
                // it reaches 8.4 px down.
                lineTo(bodyRight - 1f, tailW * 1.4f)
            } else {
                moveTo(bodyLeft + 1f, 0f)
                lineTo(0f, 0f)
                lineTo(bodyLeft + 1f, tailW * 1.4f)
            }
            close()
        }
        // The union makes one outline, so background, border and clip all follow body and flap as
        // a single shape.
        val combined = Path().apply { op(path, flap, PathOperation.Union) }
        return Outline.Generic(combined)
    }
}
