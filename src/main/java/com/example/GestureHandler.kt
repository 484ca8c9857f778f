package com.example

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

class GestureHandler(
    private val activity: MainActivity
) {
    
    suspend fun run(scope: PointerInputScope) {
        var startPosition = Offset.Zero
        var accX = 0f
        var accY = 0f
        var resolvedGestureMode: Boolean? = null // null=undetermined, false=horizontal, true=vertical

        // The variables above live across gestures and are reset in onDragStart. A channel change
        // waits for onDragEnd and needs more than 120px of total horizontal travel.
        scope.detectDragGestures(
            onDragStart = { offset ->
                startPosition = offset
                accX = 0f
                accY = 0f
                resolvedGestureMode = null
                activity.viewModel.triggerActivity()
            },
            onDragEnd = {
                if (resolvedGestureMode == false) {
                    // Swipe horizontal to change channels
                    if (accX > 120f) {
                        // Swipe Right => Go Back
                        activity.viewModel.previousChannel()
                    } else if (accX < -120f) {
                        // Swipe Left => Go Forward
                        activity.viewModel.nextChannel()
                    }
                }
                resolvedGestureMode = null
                activity.viewModel.triggerActivity()
            },
            onDrag = { change, dragAmount ->
                change.consume()
                accX += dragAmount.x
                accY += dragAmount.y

                // Determine drag directions if undetermined and threshold reached
                if (resolvedGestureMode == null && (abs(accX) > 20f || abs(accY) > 20f)) {
                    // Locks the axis once either total passes 20px. Equal magnitudes resolve to
                    // horizontal, and the axis never switches until the drag ends.
                    resolvedGestureMode = abs(accY) > abs(accX)
                }

                activity.viewModel.triggerActivity()

                if (resolvedGestureMode == true) {
                    // Vertical Swipe => Left for Volume, Right for Brightness
                    // Dragging UP means 'dragAmount.y' is negative, making value go up!
                    val screenWidth = scope.size.width
                    // Example: a 200px upward drag step gives -(-200)/400 = +0.5 to the adjust
                    // call.
                    val diffPercent = -dragAmount.y / 400f // Scale dragging speed
                    // The side comes from where the drag began, so crossing the midline mid-drag
                    // keeps the same control.
                    if (startPosition.x < screenWidth / 2) {
                        // Left side => Volume
                        activity.adjustVolume(diffPercent)
                    } else {
                        // Right side => Brightness
                        activity.adjustBrightness(diffPercent)
                    }
                }
            }
        )
    }
}
