/*
 * Shows a vehicle illustration looked up by a hash of the model name, with a car icon as a
 * placeholder until it loads. The image comes from the cache-directory file if present, otherwise
 * from the server. A downloaded image is written to that file for later use. Failed attempts are
 * retried every minute until an image appears.
 */
package ru.lorromex.client

import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun GeneratedVehiclePhoto(name: String, modifier: Modifier) {
    val context = LocalContext.current
    val cacheDir = context.cacheDir
    // Cache key: SHA-256 hex of the normalized model name
    val key = remember(name) {
        // Lowercases the name, turns each run of other characters into one space, then trims. For
        // example, "Lada  Vesta!" becomes "lada vesta", so spelling variants share one key.
        val normalized = name.lowercase().replace(Regex("[^a-zа-яё0-9š]+"), " ").trim()
        MessageDigest.getInstance("SHA-256").digest(normalized.toByteArray()).joinToString("") { "%02x".format(it) }
    }
    // Keyed on the hash, so a new model name starts again from an empty state.
    val state = androidx.compose.runtime.remember(key) { mutableStateOf<ImageBitmap?>(null) }
    // Try the disk cache, then the server; retry every minute until an image is available
    LaunchedEffect(key) {
        // The effect is cancelled when the key changes or the composable leaves, which also ends a
        // pending delay.
        while (state.value == null) {
            state.value = withContext(Dispatchers.IO) {
                // Any IO or decode failure becomes null, so the loop waits and tries again instead
                // of crashing the effect.
                runCatching {
                    val file = File(cacheDir, "vehicle-v1-$key.webp")
                    android.graphics.BitmapFactory.decodeFile(file.path)?.asImageBitmap() ?: fetchVehicle(key, file)
                }.getOrNull()
            }
            if (state.value == null) delay(60_000)
        }
    }
    val image = state.value
    if (image != null) Image(image, "Иллюстрация модели", modifier, contentScale = ContentScale.Crop)
    else Icon(Icons.Outlined.DirectionsCar, "Иллюстрация модели готовится", modifier, tint = muted)
}

@Throws(IOException::class)
private fun fetchVehicle(key: String, dest: File): ImageBitmap? {
    val connection = (URL("${System.getProperty("lorromex.assets", "https://assets.example")}/site/assets/customer/generated/v1/$key.webp").openConnection() as HttpURLConnection).apply {
        connectTimeout = 5_000
        readTimeout = 10_000
        instanceFollowRedirects = false
    }
    return try {
        // Redirects are not followed, so a 3xx response also counts as a miss here.
        if (connection.responseCode != 200) return null
        // Reads at most 4,194,304 bytes (4 MiB) of the response.
        val bytes = connection.inputStream.use { it.readBytesBounded(4_194_304) }
        val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // Write to a temporary file first so a partial download never lands in the cache
        val temporary = File.createTempFile("vehicle-", ".tmp", dest.parentFile)
        try {
            temporary.writeBytes(bytes)
            // After a successful rename the temporary path no longer exists, so the delete below
            // only removes a file that failed to move.
            temporary.renameTo(dest)
        } finally {
            temporary.delete()
        }
        bitmap.asImageBitmap()
    } finally {
        connection.disconnect()
    }
}
