/*
 * Packages a lifecycle owner, customer state, a page number and two state holders into a function
 * that receives a DisposableEffectScope and delegates all work to observeAlertsOnResume.
 */
package ru.lorromex.client

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

class AlertsResumeEffect(
    private val owner: LifecycleOwner,
    private val vm: CustomerState,
    private val page: Int,
    private val asked: MutableState<Any?>,
    private val status: MutableState<Any?>
) : Function1<DisposableEffectScope, Any?> {

    /**
     * The scope is appended after the captured values, and whatever observeAlertsOnResume returns
     * goes straight back to the caller.
     */
    override fun invoke(scope: DisposableEffectScope): Any? {
        return observeAlertsOnResume(
            owner,
            vm,
            page,
            asked,
            status,
            scope
        )
    }

}
