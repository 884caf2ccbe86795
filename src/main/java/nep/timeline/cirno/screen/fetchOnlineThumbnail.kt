package nep.timeline.cirno.screen

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL

/**
 * Malformed URLs, timeouts and IO errors are caught and give null.
 */
internal suspend fun fetchOnlineThumbnail(url: String): ImageBitmap? = runCatching {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 15_000
        setRequestProperty("User-Agent", "CirnoRecyclePlus/Background")
    }
    try {
        // A non-2xx status returns null without reading the body; finally still disconnects.
        if (connection.responseCode !in 200..299) return null
        // Undecodable image data makes decodeStream return null.
        BitmapFactory.decodeStream(connection.inputStream)?.asImageBitmap()
    } finally {
        connection.disconnect()
    }
}.getOrNull()
