/*
 * Ends a Compose disposable effect by unregistering one lifecycle observer from its owner, so the
 * observer gets no further events.
 */
package ru.lorromex.client

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer registered by the feature page. */
class FeaturePageObserverDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
