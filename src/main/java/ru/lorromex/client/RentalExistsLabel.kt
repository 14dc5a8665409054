/*
 * Row-scoped label that prefixes label with a checkmarked replace wording when exists is true,
 * else an upload wording. exists is a plain Boolean, fixed per instance.
 */
package ru.lorromex.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class RentalExistsLabel(
    private val exists: Boolean,
    private val label: String,
) {
    @Composable
    fun RowScope.Content() {
        Text((if (exists) "✓ Заменить: " else "Загрузить: ") + label)
    }
}
