/*
 * Theme choices stored as ints; unknown values fall back to SYSTEM.
 */
package nep.timeline.cirno.ui

enum class ThemeMode(val value: Int) {
  SYSTEM(0),
  LIGHT(1),
  DARK(2);

  companion object {
    fun fromValue(value: Int): ThemeMode = entries.firstOrNull { it.value == value } ?: SYSTEM
  }
}
