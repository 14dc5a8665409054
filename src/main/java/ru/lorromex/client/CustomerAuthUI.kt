/*
 * Renders the customer's sign-in, registration and password-recovery screen, backed by a
 * CustomerState that performs the actions and reports busy state. CustomerAuthScreen holds the
 * form fields and two mode flags; when recovery is on it shows only PasswordRecoveryPage, and
 * otherwise it shows the login or registration form. customerPhone only decides whether the submit
 * button is enabled. PasswordField wraps a text field with a show/hide toggle. Every control is
 * disabled while vm.busy is true, and submitting or switching modes clears both password fields.
 */
package ru.lorromex.client

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff

// Normalizes a Russian number to "+7XXXXXXXXXX" (a leading 8 becomes 7), or null if it isn't one.
internal fun customerPhone(value: String): String? {
    // Example: "8 (999) 123-45-67" gives digits "89991234567", normal "79991234567" and the result
    // "+79991234567"; "999 123 45 67" has only 10 digits and gives null.
    val digits = value.filter { it in '0'..'9' }
    // Only an 11-digit string starting with 8 is rewritten; input typed as "+7…" already yields
    // digits starting with 7.
    val normal = if (digits.length == 11 && digits.startsWith("8")) "7" + digits.drop(1) else digits
    // Anything else, including empty input or 12 digits, returns null.
    return if (normal.length == 11 && normal.startsWith("7")) "+$normal" else null
}
@Composable
private fun PasswordField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean
) {
    // Starts hidden and is plain remember state, so it resets whenever this field leaves
    // composition.
    var visible by remember { mutableStateOf(false) }
    // The wrapper is remembered per callback, so a new lambda is built only when onValueChange
    // changes; pasted text beyond 256 characters is cut off.
    OutlinedTextField(
        value = value,
        onValueChange = remember(onValueChange) { { onValueChange(it.take(256)) } },
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            CustomerGlassIconButton(
                onClick = { visible = !visible }
            ) {
                // The description names both the action and the field, e.g. "Показать: Пароль".
                Icon(
                    if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                    (if (visible) "Скрыть: " else "Показать: ") + label
                )
            }
        },
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
fun CustomerAuthScreen(vm: CustomerState) {
    var registration by rememberSaveable { mutableStateOf(false) }
    var recovery by rememberSaveable { mutableStateOf(false) }
    // Only active while recovery is shown, so Back returns to the sign-in form instead of leaving
    // the screen.
    BackHandler(recovery) { recovery = false }
    var login by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    // Both passwords use remember, not rememberSaveable, so unlike login and name they are not
    // kept in saved instance state and are empty after recreation.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var rememberMe by rememberSaveable { mutableStateOf(true) }
    // Registration needs a valid phone, a trimmed name of at least 2 characters, a trimmed
    // password of at least 12 and an exact confirm match; sign-in needs only a valid phone and any
    // non-empty password. For example, "  abcdefghijk" trims to 11 characters and keeps
    // registration disabled.
    val ready = customerPhone(login) != null && (if (registration) name.trim().length >= 2 && password.trim().length >= 12 && password == confirm else password.isNotEmpty())
    // Recovery replaces the whole form, and the early return skips composing it.
    if (recovery) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
            PasswordRecoveryPage(vm) {
                recovery = false
            }
        }
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(24.dp))
        Icon(Icons.Outlined.DirectionsCar, null, Modifier.size(54.dp), tint = crimson)
        PageTitle(if (registration) "Регистрация" else "Ваш сервис.\nВсегда с вами.", if (registration) "Создайте профиль автомобилиста" else "Эвакуатор, ремонт и история автомобиля")
        // The saved-account shortcut appears only in sign-in mode and only when the state reports
        // one.
        if (!registration && vm.savedSignIn) {
            CustomerGlassOutlinedButton(onClick = vm::restoreSignIn, enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) { Text("Войти в сохранённый аккаунт") }
        }
        if (registration) Field("Как к вам обращаться", name, { name = it.take(120) })
        // Input is capped at 20 characters, room for a formatted number such as the 16-character
        // placeholder.
        OutlinedTextField(
            login,
            { login = it.take(20) },
            label = { Text("Номер телефона") },
            placeholder = { Text("+7 999 123-45-67") },
            singleLine = true,
            enabled = !vm.busy,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth()
        )
        PasswordField("Пароль", password, { password = it }, !vm.busy)
        if (registration) {
            Text("Не менее 12 символов. Можно использовать длинную фразу.", color = muted, fontSize = 12.sp)
            PasswordField("Повторите пароль", confirm, { confirm = it }, !vm.busy)
            // The mismatch warning waits until something is typed into the confirm field.
            if (confirm.isNotEmpty() && confirm != password) Text("Пароли не совпадают", color = crimson, fontSize = 12.sp)
        }
        // The whole row toggles the value; the Checkbox gets a null callback so a tap is handled
        // only once.
        Row(Modifier.fillMaxWidth().toggleable(rememberMe, enabled = !vm.busy, role = Role.Checkbox) { rememberMe = it }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(rememberMe, onCheckedChange = null)
            Text("Оставаться в системе")
        }
        // The raw login text goes to the view model, not the customerPhone result; the passwords
        // are cleared right after the call regardless of its outcome.
        CustomerGlassButton(
            onClick = {
                if (registration) vm.register(name, login, password, rememberMe)
                else vm.login(login, password, rememberMe)
                password = ""
                confirm = ""
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !vm.busy && ready
        ) { Text(if (registration) "Создать аккаунт" else "Войти") }
        Text(if (registration) "Без СМС. Номер используется для входа и связи по вашим обращениям; принадлежность номера не подтверждается." else "Если профиль уже создали в сервисе, войдите с выданным паролем. Для восстановления доступа нажмите «Забыли пароль?».", color = muted, fontSize = 12.sp)
        // Switching modes keeps phone and name but clears passwords and any shown error.
        CustomerGlassOutlinedButton(
            onClick = {
                registration = !registration
                password = ""
                confirm = ""
                vm.setError(null)
            },
            enabled = !vm.busy,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (registration) "Уже есть аккаунт? Войти" else "Зарегистрироваться") }
        if (!registration) {
            // Recovery is offered only in sign-in mode.
            CustomerGlassOutlinedButton(
                onClick = {
                    recovery = true
                    password = ""
                    confirm = ""
                    vm.setError(null)
                },
                enabled = !vm.busy,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Забыли пароль?") }
        }
        Text("Уведомления о заявках и сообщениях можно включить после входа.", color = muted, fontSize = 12.sp)
        CustomerGlassOutlinedButton(onClick = vm::startDemo, enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) { Text("Войти в демо-режиме") }
        Spacer(Modifier.height(16.dp))
    }
}
