/*
 * Builds the settings card where the user turns the app-wide background on or off, picks a local
 * image, downloads one from a link or a fixed gallery, chooses a built-in gradient, and tunes
 * opacity and dimming. All settings are read and written through AppPrefs, image files go through
 * BackgroundStore, and BackgroundArtwork draws a live preview from the same prefs. Local and
 * network imports follow one flow: check and set a shared busy flag, run the copy on
 * Dispatchers.IO inside the composition's coroutine scope, clear busy, then either store the
 * returned path or report the failure. While busy is true, every import, removal and preset
 * control is disabled, and the URL dialog cannot be dismissed.
 */
package nep.timeline.cirno.screen

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import nep.timeline.cirno.client.AppPrefs
import nep.timeline.cirno.client.BackgroundStore
import nep.timeline.cirno.ui.BUILTIN_BACKGROUNDS
import nep.timeline.cirno.ui.BackgroundArtwork

/**
 * Each pair holds a large portrait image link and a small link for the same image. The large one
 * is imported when the tile is tapped, and OnlineThumbnail fetches the small one only for the tile
 * preview. List order sets the tile order.
 */
private val ONLINE_WALLPAPERS = listOf(
    "https://picsum.photos/seed/cirno-1/1080/2400" to "https://picsum.photos/seed/cirno-1/240/420",
    "https://picsum.photos/seed/cirno-2/1080/2400" to "https://picsum.photos/seed/cirno-2/240/420",
    "https://picsum.photos/seed/cirno-3/1080/2400" to "https://picsum.photos/seed/cirno-3/240/420",
    "https://picsum.photos/seed/cirno-4/1080/2400" to "https://picsum.photos/seed/cirno-4/240/420",
    "https://picsum.photos/seed/cirno-5/1080/2400" to "https://picsum.photos/seed/cirno-5/240/420",
    "https://picsum.photos/seed/cirno-6/1080/2400" to "https://picsum.photos/seed/cirno-6/240/420",
)

@Composable
fun BackgroundSettingsCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is the single guard shared by both import paths. importUri and importUrl read it
    // through a lambda at call time, so a tap that arrives while a copy is running is ignored
    // instead of starting a parallel import.
    var busy by remember { mutableStateOf(false) }
    var showUrlDialog by remember { mutableStateOf(false) }
    var urlText by remember { mutableStateOf("") }
    // Holds the message shown under the URL field, where null means no error. Gallery taps also
    // write to it, which is why opening the dialog resets it.
    var urlError by remember { mutableStateOf<String?>(null) }

    // GetContent returns null when the picker is cancelled, and in that case nothing changes.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importUri(scope, { busy }, { busy = it }, context, uri)
    }

    SettingsCard(title = "自定义背景") {
        SettingsSwitchRow(
            title = "启用自定义背景",
            subtitle = "背景图会铺满整个 App，设置页、列表、底栏都会透出；关闭后恢复纯色背景",
            checked = AppPrefs.backgroundEnabled,
        ) { AppPrefs.updateBackgroundEnabled(it) }

        // With the feature off, only a hint is shown; the preview, buttons and sliders are not
        // composed at all.
        if (!AppPrefs.backgroundEnabled) {
            Spacer(Modifier.size(4.dp))
            Text(
                text = "打开后可以选择本地图片、导入网络图片，或者直接用下面的内置渐变。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            Spacer(Modifier.size(10.dp))
            // 预览
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .clip(RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // The preview reads the same four prefs the app background uses, so slider moves
                // show up here immediately.
                BackgroundArtwork(
                    path = AppPrefs.backgroundImagePath,
                    preset = AppPrefs.backgroundPreset,
                    alpha = AppPrefs.backgroundAlpha,
                    dim = AppPrefs.backgroundDim,
                    modifier = Modifier.fillMaxSize(),
                )
                // Preset 0 means no gradient, so the placeholder appears only when there is
                // neither a stored image path nor a preset.
                if (AppPrefs.backgroundImagePath.isNullOrBlank() && AppPrefs.backgroundPreset == 0) {
                    Box(
                        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "还没有选择背景",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // This is drawn last inside the Box, so the scrim and spinner sit above the
                // preview while an import runs.
                if (busy) {
                    Box(
                        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.45f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }

            Spacer(Modifier.size(8.dp))

            // 操作按钮行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Button(
                    onClick = { launcher.launch("image/*") },
                    enabled = !busy,
                ) { Text("选择本地图片") }
                // Clears the previous link and any error, including one left by a failed gallery
                // download, before opening the dialog.
                TextButton(
                    onClick = { urlText = ""; urlError = null; showUrlDialog = true },
                    enabled = !busy,
                ) { Text("导入网络图片") }
                // Remove is offered only when an image path is stored. It deletes the stored file
                // through BackgroundStore and then clears the pref, leaving the preset value
                // untouched.
                if (!AppPrefs.backgroundImagePath.isNullOrBlank()) {
                    TextButton(
                        onClick = {
                            BackgroundStore.clear(context)
                            AppPrefs.updateBackgroundImage(null)
                            toast(context, "已移除自定义图片")
                        },
                        enabled = !busy,
                    ) { Text("移除") }
                }
            }

            Spacer(Modifier.size(2.dp))
            // The label warns that a gradient replaces the image, because picking a gradient
            // clears the stored image first.
            Text(
                text = if (!AppPrefs.backgroundImagePath.isNullOrBlank()) "内置渐变（选择后会替换当前图片）" else "内置渐变",
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.size(4.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Choosing none only resets the preset to 0; it does not clear a stored image.
                item { Text(text = "无", modifier = Modifier.clickable(enabled = !busy) { AppPrefs.updateBackgroundPreset(0) }) }
                items(BUILTIN_BACKGROUNDS.size) { idx ->
                    Text(
                        text = "内置 ${idx + 1}",
                        modifier = Modifier.clickable(enabled = !busy) {
                            // Preset numbers are offset by one from list indices because 0 is
                            // reserved for none, so tapping the first gradient (idx 0) stores
                            // preset 1. The image is cleared first so that the preset is what gets
                            // shown.
                            BackgroundStore.clear(context)
                            AppPrefs.updateBackgroundImage(null)
                            AppPrefs.updateBackgroundPreset(idx + 1)
                        },
                    )
                }
            }

            Spacer(Modifier.size(12.dp))
            Text(
                text = "在线图库 (Lorem Picsum · 点击下载并应用)",
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.size(6.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(ONLINE_WALLPAPERS.size) { idx ->
                    val (full, thumb) = ONLINE_WALLPAPERS[idx]
                    // A tap passes the full-size link to importUrl while the dialog is closed, so
                    // a failure here is reported by toast rather than in the dialog.
                    OnlineThumbnail(
                        url = thumb,
                        enabled = !busy,
                    ) {
                        importUrl(
                            scope,
                            { busy },
                            { busy = it },
                            { showUrlDialog },
                            { showUrlDialog = it },
                            { urlError = it },
                            context,
                            full,
                        )
                    }
                }
            }
            Spacer(Modifier.size(12.dp))
            // The label truncates rather than rounds: an alpha of 0.427 shows as 42%, and the
            // slider floor of 0.05 shows as 5%.
            Text(
                text = "背景不透明度 ${(AppPrefs.backgroundAlpha * 100).toInt()}%",
                style = MaterialTheme.typography.bodyLarge,
            )
            // During a drag, each step calls updateBackgroundAlpha with false, and
            // commitBackgroundAlpha runs once when the drag ends; the dim slider below uses the
            // same split. The range keeps opacity at 0.05 or higher.
            Slider(
                value = AppPrefs.backgroundAlpha,
                onValueChange = { AppPrefs.updateBackgroundAlpha(it, false) },
                valueRange = 0.05f..1f,
                onValueChangeFinished = { AppPrefs.commitBackgroundAlpha() },
            )
            Text(
                text = "越小越接近原来的纯色背景，越大背景图越明显。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(Modifier.size(8.dp))
            // The slider caps dim at 0.8, so this label reads at most 80%.
            Text(
                text = "背景压暗 ${(AppPrefs.backgroundDim * 100).toInt()}%",
                style = MaterialTheme.typography.bodyLarge,
            )
            Slider(
                value = AppPrefs.backgroundDim,
                onValueChange = { AppPrefs.updateBackgroundDim(it, false) },
                valueRange = 0f..0.8f,
                onValueChangeFinished = { AppPrefs.commitBackgroundDim() },
            )
            Text(
                text = "背景太亮时调高一点，保证文字仍然清楚。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    // Tapping outside and the cancel button are both ignored while busy, so a running download
    // keeps the dialog open until it finishes.
    if (showUrlDialog) {
        AlertDialog(
            onDismissRequest = { if (!busy) showUrlDialog = false },
            title = { Text("导入网络图片") },
            text = {
                Column {
                    Text(
                        text = "填入可直接访问的 https 图片链接。图片会下载到本地，之后离线也能显示。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.size(8.dp))
                    // Typing clears the error, so a stale message does not stay under an edited
                    // link.
                    OutlinedTextField(
                        value = urlText,
                        onValueChange = { urlText = it; urlError = null },
                        enabled = !busy,
                        label = { Text("图片链接") },
                        singleLine = true,
                        isError = urlError != null,
                    )
                    // The value is copied into a local val so the null check can smart-cast;
                    // urlError is a delegated property and cannot be smart-cast directly.
                    val err = urlError
                    if (err != null) {
                        Spacer(Modifier.size(4.dp))
                        Text(
                            text = err,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        importUrl(
                            scope,
                            { busy },
                            { busy = it },
                            { showUrlDialog },
                            { showUrlDialog = it },
                            { urlError = it },
                            context,
                            urlText,
                        )
                    },
                    enabled = !busy,
                ) {
                    // Shows progress text during the download, while the same busy flag disables
                    // the button.
                    Text(if (busy) "下载中…" else "下载并应用")
                }
            },
            dismissButton = {
                TextButton(onClick = { showUrlDialog = false }, enabled = !busy) { Text("取消") }
            },
        )
    }
}

/**
 * Shows one gallery tile: a text placeholder first, then the thumbnail once it has been fetched
 * and decoded in the background. If the fetch fails, bmp stays null, the placeholder remains, and
 * the tile can still be tapped to import the full image.
 */
@Composable
private fun OnlineThumbnail(
    url: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Keyed on url, so a different link starts from an empty slot instead of showing the old
    // bitmap.
    var bmp by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // Restarts only when url changes and is cancelled when the tile leaves composition, for
    // example when it scrolls out of the LazyRow. A tile that scrolls back fetches again, because
    // its remembered bitmap was dropped with it.
    LaunchedEffect(url) {
        // The HTTP call blocks, so it runs on Dispatchers.IO instead of the main thread.
        bmp = withContext(Dispatchers.IO) { fetchOnlineThumbnail(url) }
    }
    Box(
        modifier = Modifier
            .size(72.dp, 118.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        val b = bmp
        if (b != null) {
            Image(
                bitmap = b,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Text(
                text = "在线",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Copies a picked content Uri through BackgroundStore on the IO dispatcher and stores the returned
 * path in AppPrefs. Busy is set before the launch and cleared after the copy whether or not it
 * worked. A null path produces a failure toast and leaves the current background unchanged.
 */
private fun importUri(
    scope: CoroutineScope,
    busyRef: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    context: Context,
    uri: Uri,
) {
    // Busy is re-checked at call time, because the picker result can arrive after another import
    // has started.
    if (busyRef()) return
    setBusy(true)
    scope.launch {
        val path = withContext(Dispatchers.IO) { importBackgroundFromUri(context, uri) }
        setBusy(false)
        if (path != null) {
            AppPrefs.updateBackgroundImage(path)
            toast(context, "背景已应用")
        } else {
            toast(context, "图片读取失败，换一张试试")
        }
    }
}

private fun importUrl(
    scope: CoroutineScope,
    busyRef: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    dialogRef: () -> Boolean,
    setDialog: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    context: Context,
    rawUrl: String,
) {
    if (busyRef()) return
    val trimmed = rawUrl.trim()
    if (!trimmed.startsWith("https://")) {
        setError("链接需要以 https:// 开头")
        return
    }
    setBusy(true)
    // Clears an earlier error before the new attempt, so the dialog shows only the outcome of this
    // one.
    setError(null)
    scope.launch {
        val path = withContext(Dispatchers.IO) { importBackgroundFromUrl(context, trimmed) }
        // Busy is cleared before the result is handled, so the controls re-enable in both
        // branches.
        setBusy(false)
        if (path != null) {
            AppPrefs.updateBackgroundImage(path)
            // 成功后关闭对话框
            setDialog(false)
            toast(context, "在线背景已下载并应用")
        } else {
            // On failure, the message goes into the error state on both paths. When the dialog is
            // closed nobody sees that field, so the toast below covers the gallery path.
            val message = "下载或解码失败，检查链接是否是可访问的图片"
            setError(message)
            // 对话框未打开时（从在线图库点选）用 toast 提示错误
            if (!dialogRef()) toast(context, message)
        }
    }
}

private fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

/**
 * Downloads and decodes one image over HTTP, with a 10 s connect timeout, a 15 s read timeout and
 * a fixed User-Agent. A non-2xx status returns null, a body BitmapFactory cannot decode yields
 * null, and any exception is caught by runCatching and turned into null, so callers get either a
 * bitmap or null.
 */
internal suspend fun fetchOnlineThumbnail(url: String): ImageBitmap? = runCatching {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 15_000
        setRequestProperty("User-Agent", "CirnoRecyclePlus/Background")
    }
    try {
        // Because runCatching is inline, this return leaves fetchOnlineThumbnail itself, and the
        // finally block still runs.
        if (connection.responseCode !in 200..299) return null
        BitmapFactory.decodeStream(connection.inputStream)?.asImageBitmap()
    } finally {
        // Runs on every path out of the try, including the early return and decode errors, so the
        // connection is always closed.
        connection.disconnect()
    }
}.getOrNull()

/**
 * Wraps BackgroundStore.importFromUri so that any thrown exception becomes null, which importUri
 * treats as a failed import.
 */
internal suspend fun importBackgroundFromUri(
    context: Context,
    uri: Uri
): String? = runCatching {
    BackgroundStore.importFromUri(context, uri)
}.getOrNull()

/**
 * Applies the same wrapping to links; importUrl reads null as a download or decode failure and
 * shows its error message.
 */
internal suspend fun importBackgroundFromUrl(
    context: Context,
    url: String
): String? = runCatching {
    BackgroundStore.importFromUrl(context, url)
}.getOrNull()
