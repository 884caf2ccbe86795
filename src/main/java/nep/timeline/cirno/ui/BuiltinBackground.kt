/*
 * Pairs a built-in background's name with its list of colors.
 */
package nep.timeline.cirno.ui

import androidx.compose.ui.graphics.Color

data class BuiltinBackground(val name: String, val colors: List<Color>)
