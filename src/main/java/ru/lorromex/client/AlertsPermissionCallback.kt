/*
 * Adapts a one-argument Boolean callback into a call to onResult, carrying the customer state,
 * context and three Compose state holders captured at construction.
 */
package ru.lorromex.client

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

public class CustomerFeaturesUIKtExternalSyntheticLambda49(
    private val state: CustomerState,
    private val context: Context,
    private val flag: MutableState<Any?>,
    private val index: MutableIntState,
    private val text: MutableState<Any?>
) : Function1<Boolean, Any?> {

    /**
     * The captured values go in constructor order with the Boolean last, and onResult's return
     * value is handed back unchanged.
     */
    public override fun invoke(result: Boolean): Any? {
        return onResult(
            state,
            context,
            flag,
            index,
            text,
            result
        );
    }

}
