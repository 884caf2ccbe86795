/*
 * Keeps UI settings as Compose-observable state backed by one SharedPreferences file. init loads
 * every value once and clamps the background numbers into range. Each update method changes the
 * in-memory state first, returns early when nothing changed, and then writes through edit, which
 * saves asynchronously. Before init, updates change state but nothing is saved. Alpha and dim can
 * skip saving with persist = false and be saved later by their commit methods.
 */
package nep.timeline.cirno.client

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import nep.timeline.cirno.ui.ThemeMode

/**
 * 极简键值持久化（SharedPreferences）：主题模式、动态取色、主题种子色、更新检查、背景。
 *
 * 状态用 Compose 可观察字段承载，写入用 apply 异步落盘。
 * 使用前调 [init] 初始化一次。
 */
object AppPrefs {
    private const val FILE_NAME = "cirno_ui_prefs"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_MONET = "monet"
    private const val KEY_THEME_SEED = "theme_seed"
    private const val KEY_AUTO_UPDATE = "auto_update"
    private const val KEY_LAST_UPDATE_CHECK = "last_update_check"
    private const val KEY_SORT_BACKGROUND_FIRST = "sort_background_first"
    private const val KEY_SHOW_INACTIVE_PROCESSES = "show_inactive_processes"

    // 背景：开关、透明度(0.05~1.0)、暗化幕(0~0.8)、预设索引(0~4)、自定义图片路径。
    private const val KEY_BG_ENABLED = "background_enabled"
    private const val KEY_BG_ALPHA = "background_alpha"
    private const val KEY_BG_DIM = "background_dim"
    private const val KEY_BG_PRESET = "background_preset"
    private const val KEY_BG_IMAGE = "background_image"

    /** 默认主题种子色 ARGB。 */
    const val DEFAULT_SEED: Int = 0xFF4A90D9.toInt()

    /**
     * Stays null until init runs. edit and lastUpdateCheckAt treat null as "storage not ready" and
     * fall back to doing nothing or returning 0.
     */
    private var prefs: SharedPreferences? = null

    var themeMode by mutableStateOf(ThemeMode.SYSTEM)
        private set

    var monetEnabled by mutableStateOf(false)
        private set

    var themeSeed by mutableStateOf(DEFAULT_SEED)
        private set

    var autoCheckUpdate by mutableStateOf(true)
        private set

    // 进程卡片排序：后台优先（默认开启）。
    var sortBackgroundFirst by mutableStateOf(true)
        private set

    // 是否在进程卡片里显示"非活跃进程"。默认显示。
    var showInactiveProcesses by mutableStateOf(true)
        private set

    // 是否启用背景图。
    var backgroundEnabled by mutableStateOf(false)
        private set

    // 背景图透明度 0.05~1.0：越小越透明。
    var backgroundAlpha by mutableStateOf(0.55f)
        private set

    // 背景图上叠的暗化幕（0~0.8）。
    var backgroundDim by mutableStateOf(0.2f)
        private set

    // 背景预设索引 0~4；设置自定义图时切回 0。
    var backgroundPreset by mutableStateOf(0)
        private set

    // 自定义图片路径（null=未设）。
    var backgroundImagePath by mutableStateOf<String?>(null)
        private set

    /** 读取持久化值；只在首次调用时生效。 */
    @Synchronized
    fun init(context: Context) {
        // A repeated init returns here, so later calls cannot overwrite state that updates have
        // already changed. @Synchronized keeps two threads from loading at the same time.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        prefs = p
        themeMode = ThemeMode.fromValue(p.getInt(KEY_THEME_MODE, ThemeMode.SYSTEM.value))
        monetEnabled = p.getBoolean(KEY_MONET, false)
        themeSeed = p.getInt(KEY_THEME_SEED, DEFAULT_SEED)
        autoCheckUpdate = p.getBoolean(KEY_AUTO_UPDATE, true)
        sortBackgroundFirst = p.getBoolean(KEY_SORT_BACKGROUND_FIRST, true)
        showInactiveProcesses = p.getBoolean(KEY_SHOW_INACTIVE_PROCESSES, true)
        backgroundEnabled = p.getBoolean(KEY_BG_ENABLED, false)
        // Clamping repairs stored values that are out of range, using the same bounds the update
        // methods enforce. For example, a stored 1.4 loads as 1.0.
        backgroundAlpha = p.getFloat(KEY_BG_ALPHA, 0.55f).coerceIn(0.05f, 1f)
        backgroundDim = p.getFloat(KEY_BG_DIM, 0.20f).coerceIn(0f, 0.8f)
        backgroundPreset = p.getInt(KEY_BG_PRESET, 0).coerceIn(0, 4)
        backgroundImagePath = p.getString(KEY_BG_IMAGE, null)
    }

    fun updateThemeMode(value: ThemeMode) {
        // The update methods share this pattern: when the value is unchanged there is no state
        // write and no disk write.
        if (themeMode == value) return
        themeMode = value
        edit { putInt(KEY_THEME_MODE, value.value) }
    }

    fun updateMonetEnabled(enabled: Boolean) {
        if (monetEnabled == enabled) return
        monetEnabled = enabled
        edit { putBoolean(KEY_MONET, enabled) }
    }

    fun updateThemeSeed(argb: Int) {
        if (themeSeed == argb) return
        themeSeed = argb
        edit { putInt(KEY_THEME_SEED, argb) }
    }

    fun updateAutoCheckUpdate(enabled: Boolean) {
        if (autoCheckUpdate == enabled) return
        autoCheckUpdate = enabled
        edit { putBoolean(KEY_AUTO_UPDATE, enabled) }
    }

    fun updateSortBackgroundFirst(enabled: Boolean) {
        if (sortBackgroundFirst == enabled) return
        sortBackgroundFirst = enabled
        edit { putBoolean(KEY_SORT_BACKGROUND_FIRST, enabled) }
    }

    fun updateShowInactiveProcesses(enabled: Boolean) {
        if (showInactiveProcesses == enabled) return
        showInactiveProcesses = enabled
        edit { putBoolean(KEY_SHOW_INACTIVE_PROCESSES, enabled) }
    }

    fun updateBackgroundEnabled(enabled: Boolean) {
        if (backgroundEnabled == enabled) return
        backgroundEnabled = enabled
        edit { putBoolean(KEY_BG_ENABLED, enabled) }
    }

    fun updateBackgroundPreset(index: Int) {
        // The index is clamped before the comparison. Index 7 becomes 4, and if the preset is
        // already 4 the method returns without saving.
        val v = index.coerceIn(0, 4)
        if (backgroundPreset == v) return
        backgroundPreset = v
        edit { putInt(KEY_BG_PRESET, v) }
    }

    /**
     * With persist = false, frequent changes update only the observable state.
     * commitBackgroundAlpha must then be called to save the final value.
     */
    fun updateBackgroundAlpha(value: Float, persist: Boolean = true) {
        val v = value.coerceIn(0.05f, 1f)
        // The comparison runs after clamping. If an earlier persist = false call already set this
        // value, a later persisting call with the same value returns here and saves nothing, so
        // the commit method is still needed.
        if (backgroundAlpha == v) return
        backgroundAlpha = v
        if (persist) edit { putFloat(KEY_BG_ALPHA, v) }
    }

    /** 把内存中的透明度写入 prefs。 */
    fun commitBackgroundAlpha() {
        // Saves the current in-memory value unconditionally, even if the stored value is already
        // equal.
        edit { putFloat(KEY_BG_ALPHA, backgroundAlpha) }
    }

    fun updateBackgroundDim(value: Float, persist: Boolean = true) {
        val v = value.coerceIn(0f, 0.8f)
        if (backgroundDim == v) return
        backgroundDim = v
        if (persist) edit { putFloat(KEY_BG_DIM, v) }
    }

    /** 把内存中的暗化值写入 prefs。 */
    fun commitBackgroundDim() {
        edit { putFloat(KEY_BG_DIM, backgroundDim) }
    }

    fun updateBackgroundImage(path: String?) {
        // There is no equality check, so every call sets the path and writes to storage.
        backgroundImagePath = path
        // 设置自定义图：预设切到 0 并启用背景。
        if (path != null) {
            backgroundPreset = 0
            backgroundEnabled = true
            // All three keys go through one editor, so they are saved together as a single change.
            edit {
                putString(KEY_BG_IMAGE, path)
                putInt(KEY_BG_PRESET, 0)
                putBoolean(KEY_BG_ENABLED, true)
            }
        } else {
            // Clearing the path removes only the image key. backgroundPreset and backgroundEnabled
            // keep their current values.
            edit { remove(KEY_BG_IMAGE) }
        }
    }

    /** 上次检查更新的时间戳（毫秒）。 */
    fun lastUpdateCheckAt(): Long = prefs?.getLong(KEY_LAST_UPDATE_CHECK, 0L) ?: 0L

    /**
     * The default timestamp is the wall-clock time in milliseconds. It is not kept in observable
     * state, only in storage.
     */
    fun markUpdateChecked(at: Long = System.currentTimeMillis()) {
        edit { putLong(KEY_LAST_UPDATE_CHECK, at) }
    }

    private fun edit(block: SharedPreferences.Editor.() -> Unit) {
        // Before init this silently does nothing, so the change exists only in memory.
        val p = prefs ?: return
        // The inner apply is Kotlin's scope function and runs block on the editor. The outer apply
        // is SharedPreferences.Editor.apply, which saves asynchronously without blocking the
        // caller.
        p.edit().apply { block() }.apply()
    }
}
