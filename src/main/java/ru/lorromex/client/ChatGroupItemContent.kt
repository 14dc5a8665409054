/*
 * Renders one entry of a reorderable chat-group list. Label edits replace the shared labels map,
 * and the arrow buttons replace the shared groups list with a reordered copy. Both buttons are
 * blocked while busy is true.
 */
package ru.lorromex.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import java.util.Collections

// Card content for one chat group: an editable label and buttons that move the group up or down the list.
@Composable
internal fun ColumnScope.ChatGroupItemContent(
    group: String,
    labels: MutableState<Map<String, String>>,
    index: Int,
    busy: MutableState<Boolean>,
    groups: MutableState<List<String>>,
) {
    val title = chatNames.getValue(group)
    // getValue throws if this group has no label yet, so every listed group needs an entry in
    // labels. Each edit stores at most 60 characters.
    Field(
        title,
        labels.value.getValue(group),
        { value: String ->
            labels.value = labels.value + (group to value.take(60))
        },
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CustomerGlassOutlinedButton(
            onClick = {
                groups.value =
                    groups.value.toMutableList().apply {
                        // The swap runs on a copy that is then assigned back, so the state gets a
                        // new list. With index 2, items 1 and 2 trade places. Disabling at index 0
                        // keeps index - 1 in range.
                        Collections.swap(this, index, index - 1)
                    }
            },
            enabled = index > 0 && !busy.value,
        ) {
            Text("↑")
        }
        CustomerGlassOutlinedButton(
            onClick = {
                groups.value =
                    groups.value.toMutableList().apply {
                        Collections.swap(this, index, index + 1)
                    }
            },
            enabled = index < groups.value.lastIndex && !busy.value,
        ) {
            Text("↓")
        }
    }
}
