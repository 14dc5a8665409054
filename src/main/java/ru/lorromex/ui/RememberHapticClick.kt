/*
 * Wraps a click handler so that every click first gives a short haptic tick through the
 * composition's LocalHapticFeedback and then runs the handler. The wrapper is remembered for the
 * same feedback and handler, so a stable handler keeps one wrapper across recompositions.
 */
package ru.lorromex.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback

@Composable
fun rememberHapticClick(onClick: () -> Unit): () -> Unit {
    val haptic = LocalHapticFeedback.current
    return remember(haptic, onClick) {
        {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onClick()
        }
    }
}
