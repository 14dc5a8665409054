/*
 * Shows the label for a button that deletes one document photo, naming the document type.
 */
package ru.lorromex.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import org.json.JSONObject

@Composable
fun RowScope.RentalPageDocumentLabel(d: JSONObject) {
    // Any kind other than "passport", including a missing kind, shows the certificate label.
    Text("Удалить фото: ${if (d.optString("kind") == "passport") "паспорт" else "удостоверение"}")
}
