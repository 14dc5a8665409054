/*
 * Posts the phone, recovery code and new password to the recovery endpoint through rawApi. On
 * success it shows a notice and goes back, and on any failure it shows an error.
 */
package ru.lorromex.client

import androidx.compose.runtime.MutableState

import org.json.JSONObject

private suspend fun recoverPassword(
    vm: CustomerState,
    back: () -> Unit, phone: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
) {
        try {
            JSONObject()
                .put("phone", customerPhone(phone.value))
                .put("code", code.value)
                .put("password", password.value)
                .let { rawApi("customer/auth/recover", null, "POST", it) }
            // Any return from rawApi counts as success, because its result is never read.
            vm.setNotice("Пароль изменён. Войдите с новым паролем.")
            back()
        } catch (_: Exception) {
            vm.setError(
                "Не удалось восстановить доступ. Проверьте телефон и код; если код потерян, обратитесь в сервис."
            )
        } finally {
            // Runs on both paths, so busy never stays set after an attempt.
            busy.value = false
        }
}
