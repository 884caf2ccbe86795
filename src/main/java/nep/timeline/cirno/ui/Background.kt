/*
 * Picks and draws the app backdrop, which is either a user image file or one of four built-in
 * vertical gradients, behind the app content. hasCustomBackground reads AppPrefs to decide whether
 * anything should be drawn. AppBackground then stacks an opaque theme fill, the artwork and the
 * content, in that order. BackgroundArtwork loads the image off the main thread, shows the preset
 * gradient whenever no image is loaded, and lays a dim-scaled black scrim over both.
 */
package nep.timeline.cirno.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import nep.timeline.cirno.client.AppPrefs
import nep.timeline.cirno.client.BackgroundStore

val BUILTIN_BACKGROUNDS = listOf(
    BuiltinBackground("初雪", listOf(Color(0xFF071528), Color(0xFF1D4F8C), Color(0xFFB8E4FF))),
    BuiltinBackground("极光", listOf(Color(0xFF061A1A), Color(0xFF0F766E), Color(0xFF7DD3FC))),
    BuiltinBackground("樱夜", listOf(Color(0xFF160B1E), Color(0xFF6D2848), Color(0xFFF9A8D4))),
    BuiltinBackground("深空", listOf(Color(0xFF03040A), Color(0xFF1E1B4B), Color(0xFF6366F1))),
)

fun hasCustomBackground(): Boolean {
    if (!AppPrefs.backgroundEnabled) return false
    val path = AppPrefs.backgroundImagePath
    // runCatching turns any exception from the file check into false, so an unreadable path falls
    // through to the preset test.
    if (!path.isNullOrBlank() && runCatching {
            File(
                path,
            ).isFile
        }.getOrDefault(false)
    ) {
        return true
    }
    // Presets are stored 1-based; anything outside the list means "no preset".
    return AppPrefs.backgroundPreset in 1..BUILTIN_BACKGROUNDS.size
}

@Composable
fun AppBackground(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        if (hasCustomBackground()) {
            // The opaque theme fill sits under the artwork, so artwork drawn with alpha below 1
            // blends with the theme color.
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background.copy(alpha = 1f)))
            BackgroundArtwork(
                AppPrefs.backgroundImagePath,
                AppPrefs.backgroundPreset,
                AppPrefs.backgroundAlpha,
                AppPrefs.backgroundDim,
                Modifier.fillMaxSize(),
            )
        }
        content()
    }
}

@Composable
fun BackgroundArtwork(path: String?, preset: Int, alpha: Float, dim: Float, modifier: Modifier = Modifier) {
    // Keying remember on path resets the image to null when the path changes, so the gradient or
    // nothing shows until the new load finishes.
    val image = remember(path) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(path) {
        // If loadImage yields null, the preset gradient below is used instead.
        image.value = if (path.isNullOrBlank()) null else withContext(Dispatchers.IO) { BackgroundStore.loadImage(path) }
    }
    Box(modifier) {
        // The custom image wins; otherwise fall back to the selected built-in gradient.
        image.value?.let {
            Image(
                it,
                null,
                Modifier.fillMaxSize().alpha(alpha.coerceIn(0f, 1f)),
                contentScale = ContentScale.Crop,
            )
        } ?: BUILTIN_BACKGROUNDS.getOrNull(preset - 1)?.let { p ->
            Box(Modifier.fillMaxSize().alpha(alpha.coerceIn(0f, 1f)).background(Brush.verticalGradient(p.colors)))
        }
        // Dark scrim on top, strongest at the bottom and capped at 0.8 alpha.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color.Black.copy(((0.55f * dim).coerceIn(0f, 0.8f))),
                    0.35f to Color.Black.copy(((0.18f * dim).coerceIn(0f, 0.8f))),
                    1f to Color.Black.copy((dim.coerceIn(0f, 0.8f))),
                ),
            ),
        )
    }
}
