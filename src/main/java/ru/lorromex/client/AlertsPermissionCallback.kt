/*
 * Adapts a one-argument Boolean callback into a call to onAlertsPermissionResult, carrying the
 * customer state, context and three Compose state holders captured at construction.
 */
package ru.lorromex.client

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class AlertsPermissionCallback(
    private val vm: CustomerState,
    private val context: Context,
    private val asked: MutableState<Any?>,
    private val page: MutableIntState,
    private val status: MutableState<Any?>
) : Function1<Boolean, Any?> {

    /**
     * The captured values go in constructor order with the Boolean last, and
     * onAlertsPermissionResult's return value is handed back unchanged.
     */
    override fun invoke(granted: Boolean): Any? {
        return onAlertsPermissionResult(
            vm,
            context,
            asked,
            page,
            status,
            granted
        )
    }

}
