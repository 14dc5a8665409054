/*
 * The raised (active, red glass) button of the app: a CustomerGlassButton with the default shape
 * and padding, so its click also goes through rememberHapticClick. The content is laid out in a
 * row, usually an icon, a spacer and a label.
 */
package ru.lorromex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.lorromex.client.CustomerGlassButton

@Composable
fun RaisedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    CustomerGlassButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        active = true,
        content = content,
    )
}
