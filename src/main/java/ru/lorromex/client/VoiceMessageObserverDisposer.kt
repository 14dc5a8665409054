/*
 * Ends a disposable effect by detaching the observer; the field named lifecycle holds the owner,
 * hence lifecycle.lifecycle.
 */
package ru.lorromex.client

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class VoiceMessageObserverDisposer(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.lifecycle.removeObserver(observer)
    }
}
