/*
 * Draws one category row with an icon picked from the group key, its bold label and a drag handle,
 * and lets the user reorder the categories through state it shares with the caller. A drag on the
 * handle clears the editing value and adds up vertical movement. On release it rewrites the groups
 * list with this group moved to a new index. While busy is true the handle takes no gestures.
 */
package ru.lorromex.client

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material.icons.outlined.LocalCarWash
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Writes straight into the caller's editing and groups holders, so every row given the same
 * holders reorders the same list.
 */
@Composable
internal fun GroupRow(
    embedded: Boolean,
    group: String,
    editing: MutableState<String>,
    labels: MutableState<Map<String, String>>,
    busy: MutableState<Boolean>,
    groups: MutableState<List<String>>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = if (embedded) 60.dp else 55.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            when (group) {
                "tow" -> Icons.Outlined.LocalShipping
                "wash" -> Icons.Outlined.LocalCarWash
                else -> Icons.Outlined.Build
            },
            null,
        )
        // getValue throws if labels has no entry for group, so labels must cover every group
        // shown; the weight pushes the handle to the row's end.
        Text(labels.value.getValue(group), Modifier.weight(1f), fontWeight = FontWeight.Bold)
        val dragSize = 44.dp
        // The pitch is one dp above the row's minimum height, and drag distance is turned into
        // index steps with it.
        val rowPitch = if (embedded) 61.dp else 56.dp
        Box(
            Modifier.size(dragSize).pointerInput(group, busy.value) {
                // Returning early installs no detector, so this handle ignores drags while busy.
                if (busy.value) return@pointerInput
                var dragY = 0f
                // Vertical drag on the handle moves the group by whole row pitches once released.
                detectDragGestures(
                    onDragStart = {
                        editing.value = ""
                        dragY = 0f
                    },
                    onDrag = { change, drag ->
                        change.consume()
                        dragY += drag.y
                    },
                    onDragEnd = {
                        val startIndex = groups.value.indexOf(group)
                        if (startIndex >= 0) {
                            // Example: with a pitch of 61dp, a 130dp drag gives 2.13, which rounds
                            // to 2, so index 1 becomes 3; coerceIn keeps overshoots at the first
                            // or last index.
                            val targetIndex = (startIndex + (dragY / rowPitch.toPx()).roundToInt())
                                .coerceIn(groups.value.indices)
                            if (targetIndex != startIndex) {
                                // Editing a copy and assigning a new list makes the state change
                                // observable, and removing then inserting at targetIndex leaves
                                // the group exactly there.
                                val moved = groups.value.toMutableList()
                                moved.add(targetIndex, moved.removeAt(startIndex))
                                groups.value = moved
                            }
                        }
                    },
                )
            },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.DragIndicator,
                "Переместить категорию",
            )
        }
    }
}
