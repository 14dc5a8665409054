/*
 * Restores a saved sign-in and loads the dashboard with the restored token. Results are applied
 * only while session still equals generation, so a restore that was overtaken cannot overwrite
 * newer state.
 */
package ru.lorromex.client

import java.util.concurrent.CancellationException

internal suspend fun CustomerState.restoreSignIn(session: Int, ticket: Int) {
    try {
        CustomerSignIn.restore()?.let { payload ->
            val saved = payload.getString("access_token")
            val account = api("customer/dashboard", saved)
            if (session == generation) {
                token = saved
                data = account
                demo = false
                stamp()
                syncAlerts()
                ensureAlerts()
            }
        }
    } catch (failure: CancellationException) {
        // Cancellation is rethrown so that it is not reported as an error.
        throw failure
    } catch (failure: Exception) {
        if (session == generation) error = message(failure)
    } finally {
        // Only the latest operation clears busy: its ticket must still equal operationSequence.
        if (session == generation && ticket == operationSequence) {
            savedSignIn = CustomerSignIn.hasSaved()
            busy = false
        }
    }
}
