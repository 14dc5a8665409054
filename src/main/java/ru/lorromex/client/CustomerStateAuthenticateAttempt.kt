/*
 * Signs a customer in, or registers them when a name is given, saves the sign-in, then loads the
 * dashboard and alert state. After each network step, results apply only while session still
 * equals generation, so a superseded attempt changes nothing.
 */
package ru.lorromex.client

import android.os.Build
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun CustomerState.authenticateAttempt(
    phone: String,
    password: String,
    name: String?,
    session: Int,
    remember: Boolean,
    ticket: Int
) {
    try {
        // An unparseable phone throws before any request and ends up as the shown error.
        val normalized = customerPhone(phone)
            ?: throw IllegalArgumentException("Укажите телефон в формате +7 999 123-45-67")
        val body = JSONObject()
            .put("phone", normalized)
            .put("password", password)
            .put("remember_device", true)
            .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
        if (name != null) body.put("name", name.trim())
        // The call carries no access token; the response must contain access_token, or getString
        // throws.
        val auth = api("customer/auth/${if (name == null) "login" else "register"}", null, "POST", body)
        val access = auth.getString("access_token")
        // Results are applied only while the sign-in session that started this attempt is still current.
        if (session == generation) {
            // A failed save still leaves the customer signed in for this run; only a notice
            // reports it.
            if (!CustomerSignIn.adopt(auth, remember)) {
                notice = "Вход выполнен, но сохранить его на устройстве не удалось."
            }
            savedSignIn = CustomerSignIn.hasSaved()
        }
        val snapshot = api("customer/dashboard", access)
        if (session == generation) {
            token = access
            data = snapshot
            demo = false
            stamp()
            syncAlerts()
            ensureAlerts()
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        if (session == generation) error = message(failure)
    } finally {
        // Only the newest operation in the current session clears busy, so a late older attempt
        // cannot end a newer one's progress.
        if (session == generation && ticket == operationSequence) busy = false
    }
}
