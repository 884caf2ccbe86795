/*
 * Builds the app's Material 3 theme from stored preferences. CirnoTheme picks dark or light from
 * the theme mode. It then takes either the platform's dynamic palette or one that seedColorScheme
 * derives from a seed color. When a custom background is set, it makes the surface roles
 * translucent, matches the system bar icons to the theme and wraps content in MaterialTheme.
 */
package nep.timeline.cirno.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat
import nep.timeline.cirno.client.AppPrefs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * These default palettes supply every role that seedColorScheme does not override.
 */
private val LIGHT_BASE = lightColorScheme()
private val DARK_BASE = darkColorScheme()

@Composable
fun CirnoTheme(content: @Composable () -> Unit) {
  val context = LocalContext.current
  val mode = AppPrefs.themeMode
  val monet = AppPrefs.monetEnabled
  val seed = AppPrefs.themeSeed
  // SYSTEM follows the device's dark setting; the other two modes force light or dark.
  val darkTheme = when (mode) {
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
  }
  // With monet on, the scheme comes from the context's dynamic colors; otherwise the stored seed
  // int is read as an ARGB color.
  val baseScheme = if (monet) {
    if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
  } else {
    seedColorScheme(Color(seed), darkTheme)
  }

  // Custom background: veil the surfaces by opacity so the picture reads through.
  val scheme = if (hasCustomBackground()) {
    // Higher backgroundAlpha gives lower opacity: 1.0 gives 1 − 0.42 = 0.58, and 0 gives 1,
    // clamped to 0.96.
    val overlay = (1f - AppPrefs.backgroundAlpha * 0.42f).coerceIn(0.5f, 0.96f)
    // Each role keeps its color but gets alpha overlay plus a bias, clamped to 0.35..0.97, so 0.58
    // + 0.12 gives 0.70 and 0.96 + 0.12 clamps to 0.97.
    fun bg(c: Color, bias: Float = 0f) = c.copy(alpha = (overlay + bias).coerceIn(0.35f, 0.97f))
    // Higher containers get larger biases, so they stay more solid than the plain background.
    baseScheme.copy(
      background = bg(baseScheme.background),
      surface = bg(baseScheme.surface),
      surfaceVariant = bg(baseScheme.surfaceVariant, 0.05f),
      surfaceDim = bg(baseScheme.surfaceDim, 0.06f),
      surfaceBright = bg(baseScheme.surfaceBright, 0.06f),
      surfaceContainerLowest = bg(baseScheme.surfaceContainerLowest, 0.02f),
      surfaceContainerLow = bg(baseScheme.surfaceContainerLow, 0.05f),
      surfaceContainer = bg(baseScheme.surfaceContainer, 0.08f),
      surfaceContainerHigh = bg(baseScheme.surfaceContainerHigh, 0.10f),
      surfaceContainerHighest = bg(baseScheme.surfaceContainerHighest, 0.12f),
    )
  } else baseScheme

  val view = LocalView.current
  // Runs after every successful composition, pushing the current darkTheme into the window's bar
  // appearance.
  SideEffect {
    // Skips the update when the view's context is not an Activity, since there is then no window
    // to reach.
    val window = (view.context as? Activity)?.window ?: return@SideEffect
    val ctrl = WindowCompat.getInsetsController(window, view)
    ctrl.isAppearanceLightStatusBars = !darkTheme
    ctrl.isAppearanceLightNavigationBars = !darkTheme
  }

  MaterialTheme(
    colorScheme = scheme,
    typography = Typography(),
    content = content,
  )
}

/**
 * Derive a full Material 3 palette from one seed color: the same hue re-expressed
 * at each role's lightness/saturation.
 */
fun seedColorScheme(seed: Color, dark: Boolean): ColorScheme {
  val hsl = FloatArray(3)
  ColorUtils.colorToHSL(seed.toArgb(), hsl)
  val h = hsl[0]
  // Floor the saturation so a neutral-ish seed still yields a usable tint.
  val s = hsl[1].coerceAtLeast(0.30f)
  val base = if (dark) DARK_BASE else LIGHT_BASE
  // Builds one role color. The hue is wrapped into 0..360, so h + 55 = 405 becomes 45. Saturation
  // is s times satMul, raised to satFloor, then clamped to 0..1. For a grey seed, s is 0.30, so
  // secondary gets 0.30 × 0.72 = 0.216, which is lifted to its 0.30 floor.
  fun tone(hue: Float, satMul: Float, satFloor: Float, l: Float): Color =
    Color.hsl(((hue % 360f + 360f) % 360f), (s * satMul).coerceAtLeast(satFloor).coerceIn(0f, 1f), l.coerceIn(0f, 1f))

  // Primary is light on dark themes and mid-tone on light ones, against backgrounds at lightness
  // 0.07 or 0.985.
  val primary = tone(h, 1.0f, 0.42f, if (dark) 0.78f else 0.42f)
  val background = tone(h, if (dark) 0.12f else 0.06f, 0f, if (dark) 0.07f else 0.985f)
  val onBackground = tone(h, if (dark) 0.15f else 0.25f, 0f, if (dark) 0.9f else 0.11f)

  // Secondary and tertiary rotate the hue by 22° and 55°; surfaces reuse background and stay
  // near-neutral through small saturation multipliers.
  return base.copy(
    primary = primary,
    onPrimary = tone(h, 1.0f, 0f, if (dark) 0.12f else 0.99f),
    primaryContainer = tone(h, 0.85f, 0f, if (dark) 0.28f else 0.90f),
    onPrimaryContainer = tone(h, 0.9f, 0f, if (dark) 0.92f else 0.12f),
    inversePrimary = tone(h, 0.6f, 0f, if (dark) 0.42f else 0.78f),
    secondary = tone(h + 22f, 0.72f, 0.30f, if (dark) 0.74f else 0.40f),
    onSecondary = tone(h + 22f, 0.8f, 0f, if (dark) 0.12f else 0.99f),
    secondaryContainer = tone(h + 22f, 0.6f, 0f, if (dark) 0.26f else 0.90f),
    onSecondaryContainer = tone(h + 22f, 0.85f, 0f, if (dark) 0.92f else 0.12f),
    tertiary = tone(h + 55f, 0.85f, 0.35f, if (dark) 0.76f else 0.40f),
    onTertiary = tone(h + 55f, 0.8f, 0f, if (dark) 0.12f else 0.99f),
    tertiaryContainer = tone(h + 55f, 0.6f, 0f, if (dark) 0.26f else 0.90f),
    onTertiaryContainer = tone(h + 55f, 0.85f, 0f, if (dark) 0.92f else 0.12f),
    background = background,
    onBackground = onBackground,
    surface = background,
    onSurface = onBackground,
    surfaceVariant = tone(h, if (dark) 0.18f else 0.12f, 0f, if (dark) 0.18f else 0.93f),
    onSurfaceVariant = tone(h, if (dark) 0.25f else 0.3f, 0f, if (dark) 0.72f else 0.35f),
    surfaceTint = primary,
    inverseSurface = tone(h, 0.1f, 0f, if (dark) 0.9f else 0.2f),
    inverseOnSurface = tone(h, 0.12f, 0f, if (dark) 0.2f else 0.95f),
    outline = tone(h, 0.3f, 0f, if (dark) 0.52f else 0.56f),
    outlineVariant = tone(h, 0.2f, 0f, if (dark) 0.3f else 0.82f),
    surfaceBright = tone(h, 0.06f, 0f, if (dark) 0.24f else 0.985f),
    surfaceDim = tone(h, 0.1f, 0f, if (dark) 0.06f else 0.87f),
    surfaceContainer = tone(h, 0.09f, 0f, if (dark) 0.13f else 0.95f),
    surfaceContainerHigh = tone(h, 0.1f, 0f, if (dark) 0.16f else 0.93f),
    surfaceContainerHighest = tone(h, 0.12f, 0f, if (dark) 0.2f else 0.91f),
    surfaceContainerLow = tone(h, 0.08f, 0f, if (dark) 0.1f else 0.97f),
    surfaceContainerLowest = tone(h, 0.06f, 0f, if (dark) 0.04f else 1.0f),
  )
}
