/*
 * Packages a lifecycle owner, customer state, an index and two state holders into a function that
 * receives a DisposableEffectScope and delegates all work to observeLifecycle.
 */
package ru.lorromex.client

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

public class CustomerFeaturesUIKtExternalSyntheticLambda50(
    private val owner: LifecycleOwner,
    private val state: CustomerState,
    private val index: Int,
    private val flag: MutableState<Any?>,
    private val text: MutableState<Any?>
) : Function1<DisposableEffectScope, Any?> {

    /**
     * The scope is appended after the captured values, and whatever observeLifecycle returns goes
     * straight back to the caller.
     */
    public override fun invoke(scope: DisposableEffectScope): Any? {
        return observeLifecycle(
            owner,
            state,
            index,
            flag,
            text,
            scope
        );
    }

}
