/*
 * Booking submit button label that shows sending text while the shared busy state is true, and the
 * submit prompt otherwise.
 */
package ru.lorromex.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class WashPageSubmitLabel(private val busy: MutableState<Boolean>) {
    @Composable operator fun invoke(scope: RowScope) {
        Text(if (busy.value) "Отправляем…" else "Отправить заявку на мойку")
    }
}
