/*
 * The app's own sign-in store. A sign-in the customer chose to keep is saved in app-private
 * preferences as one JSON entry: phone, password, the access token in use and the last customer
 * payload. In memory it maps each session's first token to the token in use now, so authorized can
 * renew a refused token once by signing in again with the saved phone and password. clear forgets
 * the sessions, and with removeCredentials also the saved entry.
 */
package ru.lorromex.client

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object CustomerSignIn {
    class Restored(val token: String, val data: JSONObject)

    private var prefs: SharedPreferences? = null
    private val sessions = ConcurrentHashMap<String, String>()
    private val renewal = Mutex()

    fun initialize(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("customer_sign_in", Context.MODE_PRIVATE)
    }

    private fun saved(): JSONObject? = prefs?.getString("saved", null)?.let { JSONObject(it) }

    // commit, so a saved sign-in is on disk before the caller reports it as saved.
    private fun write(entry: JSONObject?): Boolean =
        prefs?.edit()?.apply { if (entry == null) remove("saved") else putString("saved", entry.toString()) }?.commit() ?: false

    fun hasSaved() = saved() != null

    /** The saved entry as it is stored, with its access_token, or null. */
    fun restore(): JSONObject? = saved()

    /**
     * Resumes the saved sign-in: loads the customer payload with the saved token, renewing it if the
     * server refuses it. A refusal that renewal can't mend drops the saved entry; any failure gives
     * null, and so does an attempt that is no longer current.
     */
    suspend fun restore(context: Context, current: () -> Boolean): Restored? {
        initialize(context)
        val token = saved()?.optString("access_token")?.takeIf { it.isNotEmpty() } ?: return null
        val data = try {
            api("customer", token)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            sessions.remove(token)
            if (failure is ApiError && failure.status == 401) write(null)
            return null
        }
        if (!current()) return null
        refreshAfterAccount(context, token, data, current)
        return Restored(token, data)
    }

    fun saveAfterAccount(context: Context, phone: String, password: String, token: String, data: JSONObject, current: () -> Boolean): Boolean {
        initialize(context)
        if (!current()) return false
        sessions[token] = token
        return write(JSONObject().put("phone", phone).put("password", password).put("access_token", token).put("data", data))
    }

    /** Stores the fresh payload with the saved entry, while that entry belongs to this session. */
    fun refreshAfterAccount(context: Context, token: String, data: JSONObject, current: () -> Boolean) {
        initialize(context)
        val entry = saved() ?: return
        if (current() && entry.optString("access_token") in listOf(token, sessions[token])) write(entry.put("data", data))
    }

    /** The token in use for the session that began with token, or null once it is signed out. */
    fun current(token: String): String? = sessions[token]

    /** Keeps an access token from an auth reply as the session, and saves it when asked to. */
    fun adopt(auth: JSONObject, remember: Boolean): Boolean {
        val token = auth.getString("access_token")
        sessions[token] = token
        return !remember || write(JSONObject(auth.toString()))
    }

    /**
     * Runs block with the token in use. When the server answers 401 and a saved password belongs to
     * this session, signs in again, keeps the new token and runs block once more.
     */
    suspend fun <T> authorized(token: String?, block: suspend (String?) -> T): T {
        if (token == null) return block(null)
        val inUse = sessions.getOrPut(token) { token }
        try {
            return block(inUse)
        } catch (refused: ApiError) {
            if (refused.status != 401) throw refused
            return block(renew(token, inUse) ?: throw refused)
        }
    }

    private suspend fun renew(session: String, refused: String): String? = renewal.withLock {
        // Another call may have renewed this session meanwhile.
        sessions[session]?.takeIf { it != refused }?.let { return it }
        val entry = saved()?.takeIf { it.has("password") && it.optString("access_token") in listOf(session, refused) }
            ?: return null
        val fresh = rawApi(
            "auth/customer/login",
            null,
            "POST",
            JSONObject().put("phone", entry.getString("phone")).put("password", entry.getString("password")).put("remember", true),
        ).getString("token")
        if (!sessions.containsKey(session)) return null
        sessions[session] = fresh
        write(entry.put("access_token", fresh))
        fresh
    }

    /** Tells the server to end this sign-in; a failure is ignored, the local sign-in is gone anyway. */
    suspend fun deauthorize(authorization: String) {
        runCatching { rawApi("auth/customer/logout", authorization, "POST") }
    }

    fun clear(removeCredentials: Boolean) {
        sessions.clear()
        if (removeCredentials) write(null)
    }
}
