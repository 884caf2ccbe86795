/*
 * Keeps one user-chosen background image in the app's files/background directory and decodes it to
 * a Compose ImageBitmap. Both imports, from an HTTP URL or from a content Uri, go through save.
 * save copies the stream to a new timestamped file and keeps it only if it decodes, and the
 * returned path is what loadImage later reads. clear empties the directory.
 */
package nep.timeline.cirno.client

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 自定义背景图：复制到 App 私有目录（files/background）后再使用，离线也能显示。
 */
object BackgroundStore {
    private const val DIR = "background"

    /**
     * An exception while decoding and a file that BitmapFactory cannot decode both give null.
     */
    fun loadImage(path: String): ImageBitmap? =
        runCatching { BitmapFactory.decodeFile(path)?.asImageBitmap() }.getOrNull()

    /** 下载图片并保存；失败返回 null。 */
    fun importFromUrl(context: Context, url: String): String? {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "CirnoRecyclePlus/Background")
        }
        // Errors from connecting or reading are not caught and reach the caller. Only a non-2xx
        // status turns into a null result.
        try {
            // A status such as 404 returns null before the body is read. The finally block still
            // disconnects.
            if (connection.responseCode !in 200..299) return null
            return connection.inputStream.use { save(context, it) }
        } finally {
            connection.disconnect()
        }
    }

    /** 从选择器给的 Uri 复制图片；失败返回 null。 */
    fun importFromUri(context: Context, uri: Uri): String? =
        context.contentResolver.openInputStream(uri)?.use { save(context, it) }

    /** 删除已保存的背景图。 */
    fun clear(context: Context) {
        File(context.filesDir, DIR).listFiles()?.forEach { it.delete() }
    }

    // Each import gets a new name, so BackgroundArtwork (keyed on the path) loads the new image;
    // the earlier files go once the new one decodes.
    private fun save(context: Context, input: InputStream): String? {
        val dir = File(context.filesDir, DIR).apply { mkdirs() }
        val file = File(dir, "bg_${System.currentTimeMillis()}.img")
        file.outputStream().use { input.copyTo(it) }
        // The copy is checked by decoding it. A file that does not decode is removed, and the
        // previous background stays in place.
        if (loadImage(file.path) == null) {
            file.delete()
            return null
        }
        // Runs only after the new file decodes, so the directory ends up holding just that one
        // file.
        dir.listFiles()?.filter { it != file }?.forEach { it.delete() }
        return file.path
    }
}
