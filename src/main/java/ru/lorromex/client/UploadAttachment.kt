/*
 * Uploads a file read from a content Uri as an attachment to a customer request, then reloads that
 * request into detail and sets a success notice.
 */
package ru.lorromex.client

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun CustomerState.uploadAttachment(id: Int, name: String, mime: String, uri: android.net.Uri, token: String) {
    val bytes = withContext(Dispatchers.IO) { readContent(uri) }
    // The name is URL-encoded so spaces and Cyrillic survive as a query parameter.
    transfer("customer/requests/$id/attachments?name=${URLEncoder.encode(name, "UTF-8")}", token, "POST", bytes, mime)
    // Reload the request so the new attachment shows up
    detail = api("customer/requests/$id", token)
    notice = "Материал добавлен"
}
