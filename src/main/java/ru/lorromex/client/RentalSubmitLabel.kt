/*
 * Row-scoped label whose text follows busy. Reading busy.value during composition makes it
 * recompose when the flag flips between the creating and continue wordings.
 */
package ru.lorromex.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class RentalSubmitLabel(
    private val busy: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (busy.value) "Создаём заявку…" else "Продолжить: документы")
    }
}
