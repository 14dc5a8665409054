/*
 * Renders the customer support chat and keeps it in step with the shared CustomerState: it loads
 * the conversation at once, then polls it every five seconds while the screen is resumed. Messages
 * are held newest-first and drawn in a reversed list, so index 0 sits at the bottom. A local
 * follow flag links scrolling, sending and paging: a manual scroll away from the newest message or
 * a "load more" tap turns it off, and sending turns it back on. While the flag is on, each new
 * newest id scrolls to the bottom and is reported as read.
 */
package ru.lorromex.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import ru.lorromex.ui.RaisedButton

@Composable
fun SupportChatScreen(vm: CustomerState, modifier: Modifier = Modifier) {
    // Polling and read receipts both check this owner's state, so a paused screen neither
    // refreshes nor marks anything read.
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // A non-zero IME bottom inset means the keyboard is showing, and the header shrinks to leave
    // room.
    val keyboardOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val listState = rememberLazyListState()
    // Starts true so the first loaded page is followed and marked read.
    val autoScrollToLatest = remember { mutableStateOf(true) }
    // Newest-first order makes the first element the latest message. An empty list yields 0, which
    // the scroll effect treats as nothing to do.
    val newestMessageId = vm.chatMessages.firstOrNull()?.optInt("id") ?: 0
    // Keyed on vm.demo, so switching demo mode cancels this loop and starts a fresh load plus
    // polling.
    LaunchedEffect(vm.demo) {
        vm.loadChat()
        while (true) {
            delay(5_000)
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                vm.loadChat()
            }
        }
    }
    // Only a scroll in progress while not at index 0 counts as leaving the newest message, so
    // programmatic jumps to index 0 never switch following off.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress to listState.firstVisibleItemIndex }
            .collect { (moving, firstVisible) ->
                // Ручная прокрутка от последнего сообщения отключает следование за новыми.
                if (moving && firstVisible != 0) autoScrollToLatest.value = false
            }
    }
    // Reruns when a newer id arrives or following is re-enabled. For example, if id 42 arrives
    // while following, the list jumps to index 0 and readChat(42) is sent when resumed.
    LaunchedEffect(newestMessageId, autoScrollToLatest.value) {
        if (newestMessageId > 0 && autoScrollToLatest.value) {
            listState.scrollToItem(0)
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                vm.readChat(newestMessageId)
            }
        }
    }

    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // При открытой клавиатуре заголовок уменьшается, а подзаголовок скрывается.
        Text(
            "Чат с автосервисом",
            fontSize = if (keyboardOpen) 20.sp else 25.sp,
            fontWeight = FontWeight.Bold,
        )
        if (!keyboardOpen) {
            Text(
                "Вопросы, запись и помощь по автомобилю",
                color = muted,
                fontSize = 12.sp,
            )
        }
        vm.chatError?.let {
            Text(it, color = Color(0xFFFF8496), fontSize = 12.sp)
            CustomerGlassTextButton(onClick = { vm.loadChat() }) { Text("Повторить") }
        }
        // The placeholder waits for loading to finish, so it does not flash during the first
        // fetch.
        if (vm.chatMessages.isEmpty() && !vm.chatLoading) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("Напишите, чем мы можем помочь. Ответ сотрудника появится здесь.", color = muted)
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                reverseLayout = true,
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(vertical = 12.dp),
            ) {
                // Keying by message id keeps each row's identity when polling replaces the list.
                items(vm.chatMessages, key = { it.getInt("id") }) {
                    ChatMessageItem(it, vm)
                }
                // Added after all messages, so the reversed layout shows it at the top. It stops
                // following so the view does not jump back down once older messages load.
                if (vm.chatMore) item {
                    CustomerGlassTextButton(
                        onClick = { autoScrollToLatest.value = false; vm.loadChat(older = true) },
                        enabled = !vm.chatLoading,
                    ) { Text("Загрузить ещё") }
                }
            }
        }
        // Input is capped at 2000 characters, so a 2500-character paste keeps only its first 2000.
        OutlinedTextField(
            vm.chatDraft,
            { vm.chatDraft = it.take(2000) },
            label = { Text("Сообщение") },
            maxLines = 4,
            minLines = 1,
            modifier = Modifier.fillMaxWidth(),
        )
        // Sending turns following back on, so the new message is pulled into view once it appears.
        RaisedButton(
            onClick = { autoScrollToLatest.value = true; vm.sendChat() },
            enabled = !vm.chatSending && vm.chatDraft.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(Icons.Outlined.Send, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(if (vm.chatSending) "Отправляем…" else "Отправить в чат")
        }
        Spacer(Modifier.height(2.dp))
    }
}
