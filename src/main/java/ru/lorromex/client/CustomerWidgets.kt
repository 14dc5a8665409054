/*
 * The shared pieces every customer screen draws with: the dark colour scheme and its text colours,
 * page and section titles, glass cards and action tiles, text fields, chat bubbles, and the money,
 * time and status formats of the server's values.
 */
package ru.lorromex.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject
import ru.lorromex.ui.rememberHapticClick

/**
 * Top-level colours that screens share. muted is used for secondary text such as subtitles,
 * definition labels and message times. crimson is used for notices and action icons, and the
 * scheme below reuses it as its error colour. panel is the fill of cards and of the service's chat
 * bubbles.
 */
val muted = Color(0xFF9AA8B4)
val crimson = Color(0xFFFF4D5E)
val green = Color(0xFF4ADE80)
val panel = Color(0xFF111A22)

/**
 * Only these roles are overridden; every other role of the scheme keeps the Material3 dark
 * default. Because error reuses crimson, an error drawn by a Material component has the same red
 * as a Notice.
 */
val scheme = darkColorScheme(
    primary = Color(0xFFDF2638),
    onPrimary = Color.White,
    secondary = Color(0xFF3689D9),
    background = Color(0xFF05090D),
    onBackground = Color(0xFFF1F5F9),
    surface = Color(0xFF0B1218),
    onSurface = Color(0xFFF1F5F9),
    error = crimson,
)

/**
 * Emits two bare Text lines with no container, so they take the layout and spacing of the caller's
 * column (in CustomerScreen, the 12dp spaced column). An empty subtitle still emits an empty Text.
 */
@Composable
fun PageTitle(title: String, subtitle: String) {
    Text(title, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
    Text(subtitle, color = muted)
}

@Composable
fun SectionTitle(text: String) {
    Text(text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Modifier order matters here. Background and border are drawn over the full size with the same
 * 18dp shape, and the 16dp padding comes last, so content sits inside both. Children are 8dp
 * apart.
 */
@Composable
fun AppCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(panel, RoundedCornerShape(18.dp))
            .border(1.dp, Color(0xFF24313B), RoundedCornerShape(18.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** A card without its own padding, whose rows are separated by the caller. */
@Composable
fun GlassGroup(content: @Composable ColumnScope.() -> Unit) {
    // clientGlass is applied before the panel fill, with the same 18dp shape. There is no padding
    // or spacing, which is why the caller must separate the rows.
    Column(Modifier.fillMaxWidth().clientGlass(false, RoundedCornerShape(18.dp)).background(panel, RoundedCornerShape(18.dp)), content = content)
}

@Composable
fun ActionCard(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    // The click goes through rememberHapticClick, so every press gives a haptic tick before
    // onClick runs. Surface with onClick makes the whole card one click target.
    Surface(onClick = rememberHapticClick(onClick), color = panel, shape = RoundedCornerShape(18.dp), modifier = Modifier.fillMaxWidth().clientGlass(false, RoundedCornerShape(18.dp))) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Icon(icon, null, Modifier.size(28.dp), tint = crimson)
            // weight(1f) gives the text column whatever width is left after the 28dp icon and the
            // 14dp gap, so a long title wraps instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = muted, fontSize = 13.sp)
            }
        }
    }
}

@Composable
fun SquareAction(title: String, icon: ImageVector, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The height is fixed at 112dp and the width comes from the caller's modifier, for example a
    // weight inside a Row. active is passed straight to CustomerGlassButton.
    CustomerGlassButton(onClick, modifier.height(112.dp), active = active, shape = RoundedCornerShape(20.dp)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(icon, null, Modifier.size(30.dp))
            Text(title, fontSize = 13.sp, lineHeight = 16.sp)
        }
    }
}

/**
 * A full-width labelled input. keyboardType only chooses the soft keyboard, for example
 * KeyboardType.Phone, and does not filter what is typed. It is not single-line, so long text
 * wraps.
 */
@Composable
fun Field(label: String, value: String, onChange: (String) -> Unit, keyboardType: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value, onChange, label = { Text(label) }, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

@Composable
fun AppTextField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    enabled: Boolean = true,
) {
    // modifier and enabled are passed by position, which relies on OutlinedTextField taking value,
    // onValueChange, modifier and enabled as its first four parameters.
    OutlinedTextField(value, onChange, modifier, enabled, label = { Text(label) }, singleLine = singleLine)
}

@Composable
fun SpacedY(height: Int) {
    Spacer(Modifier.height(height.dp))
}

@Composable
fun Notice(text: String) {
    // Draws nothing for an empty string, so a caller can pass an error text that is "" when there
    // is no error, without a branch of its own.
    if (text.isNotEmpty()) Text(text, color = crimson)
}

@Composable
fun DefinitionRow(label: String, value: String) {
    // SpaceBetween puts the label at the left edge and the value at the right edge of the full
    // width.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = muted)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun CustomerCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The title is the card's first child, so the card's 8dp spacing also separates it from the
    // content.
    AppCard {
        SectionTitle(title)
        content()
    }
}

/** A scrolling page with a title and, when back is true, a back button above it. */
@Composable
fun CustomerScreen(title: String, subtitle: String?, back: Boolean, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the 20dp padding is part of the scrolled content and
    // moves with it. The back button, title and content are 12dp apart.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // onBack is still required when back is false; it is simply never wired to a button.
        if (back) CustomerGlassTextButton(onBack) { Text("Назад") }
        PageTitle(title, subtitle.orEmpty())
        content()
    }
}

/** The customer's own messages sit on the right in red glass, the service's on the left. */
@Composable
fun ChatMessageItem(message: JSONObject, vm: CustomerState) {
    // Only a sender_kind of exactly "customer" counts as the customer's own message. Any other or
    // missing value (optString gives "") is drawn as a service message.
    val mine = message.optString("sender_kind") == "customer"
    // optInt gives 0 when id is missing. That id is compared against the read marker below.
    val id = message.optInt("id")
    // The Box fills the width so that contentAlignment can push the customer's bubble to the right
    // edge.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        // widthIn caps a bubble at 300dp without stretching it, so a short message stays narrow.
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(if (mine) Color(0xFF5A0B16) else panel, RoundedCornerShape(16.dp)).padding(12.dp),
        ) {
            Text(message.optString("body"))
            // Only the customer's own messages get a suffix. With vm.chatServiceRead at 42,
            // message 40 shows "прочитано" and message 43 shows "отправлено".
            Text(
                time(message.optString("created_at")) +
                    if (mine) (if (id <= vm.chatServiceRead) " · прочитано" else " · отправлено") else "",
                color = muted, fontSize = 11.sp,
            )
        }
    }
}

/** Kopecks as whole roubles with a space between thousands: 930000 gives "9 300 ₽". */
fun money(kopecks: Long): String =
    NumberFormat.getIntegerInstance(Locale("ru", "RU")).format(kopecks / 100) + " ₽"

/** A server timestamp in the phone's zone as "16.12 14:05"; anything unparsable is shown as it is. */
fun time(value: String): String = runCatching {
    // The timestamp must carry an offset for parse to succeed, and it is then shifted to the
    // phone's zone. Text without an offset falls to the fallback: 'T' becomes a space and the text
    // is cut to 16 characters, keeping "yyyy-MM-dd HH:mm" in the server's own zone. An empty value
    // gives "".
    OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("dd.MM HH:mm"))
}.getOrElse { value.replace('T', ' ').take(16) }

/** The Russian label of a request, booking or parts status; an unknown status is shown as it is. */
fun status(value: String): String = when (value) {
    "new" -> "Новая"
    "pending" -> "Ожидает подтверждения"
    "confirmed" -> "Подтверждено"
    "in_progress" -> "В работе"
    "quoted" -> "Есть предложение"
    "done", "completed" -> "Завершено"
    "cancelled" -> "Отменено"
    "approved" -> "Согласовано"
    "declined" -> "Отклонено"
    "vehicle_changed" -> "VIN изменён"
    else -> value
}
