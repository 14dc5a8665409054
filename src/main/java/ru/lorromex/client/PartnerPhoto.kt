/*
 * Shows a partner photo loaded by a relative server path, caching the PNG bytes in the app cache
 * directory and falling back to a car icon. The decoded bitmap lives in state keyed by path. A
 * launched effect fills that state on the IO dispatcher, and the box redraws once the value
 * arrives.
 */
package ru.lorromex.client

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PartnerPhoto(path: String, description: String) {
    // Only paths of the form /api/v1/partner-photos/<lowercase letters, digits, dashes>.png render
    // anything; any other path emits nothing, not even the placeholder icon.
    if (!path.matches(Regex("/api/v1/partner-photos/[a-z0-9-]+\\.png"))) return
    val context = LocalContext.current
    // Keyed by path, like the effect below, so a new path resets the image to null (showing the
    // icon) and restarts the load.
    val image = remember(path) { mutableStateOf<ImageBitmap?>(null) }
    
    LaunchedEffect(path) {
        image.value = withContext(Dispatchers.IO) {
            // Any thrown failure, such as a non-200 status, an undecodable body or an IO error,
            // becomes null through getOrNull, leaving the icon in place.
            runCatching {
                // The cache name is the last path segment, so /api/v1/partner-photos/a-1.png
                // becomes public-partner-a-1.png; the check above keeps it to a plain file name.
                val file = File(context.cacheDir, "public-partner-" + path.substringAfterLast('/'))
                // A cached copy is reused for up to a day before it is downloaded again.
                val usable = file.isFile && System.currentTimeMillis() - file.lastModified() <= 24 * 60 * 60_000L
                if (!usable) {
                    // Redirects are not followed, so a 3xx response fails the 200 check.
                    val connection = (URL("${System.getProperty("lorromex.rides", "https://rides.example")}$path").openConnection() as HttpURLConnection).apply {
                        connectTimeout = 12_000; readTimeout = 20_000; instanceFollowRedirects = false
                    }
                    try {
                        check(connection.responseCode == 200)
                        val bytes = connection.inputStream.use { it.readBytesBounded(6 * 1024 * 1024) }
                        // The bytes are decoded once before writing, so only data BitmapFactory
                        // can read replaces the cached file.
                        check(BitmapFactory.decodeByteArray(bytes, 0, bytes.size) != null)
                        file.writeBytes(bytes)
                    } finally {
                        connection.disconnect()
                    }
                }
                // When a fresh cached file exists, no network call is made; decodeFile can still
                // return null, which keeps the icon.
                BitmapFactory.decodeFile(file.path)?.asImageBitmap()
            }.getOrNull()
        }
    }
    
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1.95f)
            .clip(RoundedCornerShape(18.dp))
            .background(panel), 
        Alignment.Center
    ) {
        val loadedImage = image.value
        if (loadedImage != null) {
            // Fit keeps the whole photo visible inside the 1.95:1 box, leaving empty bands when
            // its proportions differ.
            Image(loadedImage, description, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        } else {
            Icon(Icons.Outlined.DirectionsCar, description, Modifier.size(40.dp), tint = muted)
        }
    }
}
