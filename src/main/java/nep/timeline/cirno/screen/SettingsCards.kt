/*
 * Builds the settings tab as one scrolling column of cards. Each card is drawn through
 * SettingsCard, and each on/off option through SettingsSwitchRow. Every control reads its value
 * from AppPrefs while composing and writes changes back through the matching AppPrefs update
 * method. The theme card also opens a dialog that checks typed text with parseSeedColor before
 * storing it as the seed. The millet card loads a MilletControl status once, runs one disable or
 * enable action at a time, and re-reads the status after each one.
 */
package nep.timeline.cirno.screen

import android.content.Intent
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nep.timeline.cirno.MemoryActivity
import nep.timeline.cirno.client.AppPrefs
import nep.timeline.cirno.client.MilletControl
import nep.timeline.cirno.ui.ThemeMode

/*
 * Holds fixed composable text labels as top-level lambdas, created once and reused on every
 * recomposition; the ones with a RowScope receiver fit button content slots.
 */
internal val customLambda: @Composable RowScope.() -> Unit = {
    Text("自定义")
}

/**
 * Content of the confirm button in the custom seed dialog.
 */
internal val applyLambda: @Composable RowScope.() -> Unit = {
    Text("应用")
}

/**
 * Content of the dismiss button in the custom seed dialog.
 */
internal val cancelLambda: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/**
 * No RowScope receiver here, so this fits plain slots such as a title or a field label.
 */
internal val customThemeColorLambda: @Composable () -> Unit = {
    Text("自定义主题色")
}

/**
 * Label of the colour text field in the custom seed dialog.
 */
internal val colorValueLambda: @Composable () -> Unit = {
    Text("颜色值")
}

/**
 * Content of the button that calls MilletControl.enable.
 */
internal val restoreLambda: @Composable RowScope.() -> Unit = {
    Text("恢复 millet")
}

/**
 * Asks MilletControl for its status on every call; nothing is cached here.
 */
private suspend fun xiaomiCompatApplyStatus(): MilletControl.Status = MilletControl.status()

/**
 * Queries MilletControl afresh on each refresh; no earlier result is reused here.
 */
private suspend fun xiaomiCompatRefreshStatus(): MilletControl.Status = MilletControl.status()

/**
 * Chips are drawn in this list's order, and each pair maps a ThemeMode to its chip label.
 */
private val THEME_MODE_LABELS = listOf(
    ThemeMode.SYSTEM to "跟随系统",
    ThemeMode.LIGHT to "浅色",
    ThemeMode.DARK to "深色",
)

/**
 * ARGB ints for the swatch row, with the default seed first. A swatch is marked only when
 * themeSeed equals it exactly, alpha included, so a custom seed that equals none of them leaves
 * every swatch unmarked.
 */
private val SEED_PRESETS = listOf(
    AppPrefs.DEFAULT_SEED,
    0xFF0F766E.toInt(),
    0xFF6D5BD0.toInt(),
    0xFFD9467A.toInt(),
    0xFFE08A1E.toInt(),
    0xFF3C8D40.toInt(),
)

/**
 * The padding comes after verticalScroll, so it sits inside the scrolled content and moves with it
 * rather than staying fixed around the viewport.
 */
@Composable
fun SettingsTab() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ThemeSettingsCard()
        GeneralSettingsCard()
        MemorySettingsEntry()
        BackgroundSettingsCard()
        XiaomiCompatCard()
    }
}

/**
 * The caller's content runs in the inner Column's scope, so it stacks vertically under the title
 * and divider within the same 16dp padding.
 */
@Composable
fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            content()
        }
    }
}

/** The whole row toggles; the switch only shows the state. */
@Composable
fun SettingsSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    // On a tap, toggleable passes the negation of checked to onCheckedChange. It ignores taps
    // while enabled is false.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the two texts all leftover width and pushes the switch to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.bodyLarge)
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.width(8.dp))
        // With a null callback the switch has no toggle of its own, so a tap anywhere is handled
        // once, by the row's toggleable.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

@Composable
private fun ThemeSettingsCard() {
    // Set by the custom button. Cleared by dismissing, by cancel, or by a successful apply.
    var showSeedDialog by remember { mutableStateOf(false) }

    SettingsCard(title = "主题") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is selected when AppPrefs.themeMode equals its mode. A tap writes that mode
            // even if it is already selected.
            THEME_MODE_LABELS.forEach { (mode, label) ->
                FilterChip(
                    selected = AppPrefs.themeMode == mode,
                    onClick = { AppPrefs.updateThemeMode(mode) },
                    label = { Text(label) },
                )
            }
        }
        // Dynamic colours need Android 12; CirnoTheme asks for them whenever monet is on.
        SettingsSwitchRow(
            title = "动态取色 (Monet)",
            subtitle = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "跟随系统壁纸生成配色，开启后不使用主题色" else "需要 Android 12 及以上",
            checked = AppPrefs.monetEnabled,
            enabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S,
        ) { AppPrefs.updateMonetEnabled(it) }

        // The seed picker shows only while monet is off. If monetEnabled is stored as true on a
        // device below Android 12, the switch above is disabled and this picker stays hidden.
        if (!AppPrefs.monetEnabled) {
            Spacer(Modifier.size(8.dp))
            Text(text = "主题色", style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.size(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SEED_PRESETS.forEach { argb ->
                    val selected = AppPrefs.themeSeed == argb
                    // A selected swatch gets a 3dp onSurface ring. The others get a 0dp
                    // transparent border, which draws nothing.
                    Box(
                        Modifier
                            .size(30.dp)
                            .background(Color(argb), CircleShape)
                            .border(
                                width = if (selected) 3.dp else 0.dp,
                                color = if (selected) MaterialTheme.colorScheme.onSurface else Color.Transparent,
                                shape = CircleShape,
                            )
                            .clickable { AppPrefs.updateThemeSeed(argb) },
                    )
                }
                // Only opens the dialog; nothing is stored until apply.
                TextButton(onClick = { showSeedDialog = true }, content = customLambda)
            }
        }
    }

    if (showSeedDialog) {
        // The field starts from the current seed with alpha masked off. For example, seed
        // 0xFF4A90D9 becomes 0x4A90D9 and shows as "#4A90D9". The state lives only while the
        // dialog is composed, so each reopening starts again from the stored seed.
        var text by remember { mutableStateOf("#%06X".format(AppPrefs.themeSeed and 0xFFFFFF)) }
        // Parsed afresh on each recomposition, so the error flag, the preview and the apply
        // button's enabled state follow the current text.
        val parsed = parseSeedColor(text)
        AlertDialog(
            onDismissRequest = { showSeedDialog = false },
            title = customThemeColorLambda,
            text = {
                Column {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        label = colorValueLambda,
                        singleLine = true,
                        isError = parsed == null,
                    )
                    Spacer(Modifier.size(8.dp))
                    if (parsed != null) {
                        // Preview of the parsed colour, drawn only when parsing succeeds.
                        Box(Modifier.fillMaxWidth().size(28.dp).background(Color(parsed), CircleShape))
                    } else {
                        // Shown in place of the preview whenever parsed is null, including for
                        // empty text.
                        Text(
                            text = "不是有效的颜色，例如 #4A90D9",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (parsed != null) {
                            // Stores the parsed int as is, alpha included. "#80FF0000" is kept
                            // with its 0x80 alpha, but the field shows only the low 24 bits the
                            // next time it opens.
                            AppPrefs.updateThemeSeed(parsed)
                            showSeedDialog = false
                        }
                    },
                    enabled = parsed != null,
                    content = applyLambda,
                )
            },
            dismissButton = { TextButton(onClick = { showSeedDialog = false }, content = cancelLambda) },
        )
    }
}

/** "#RRGGBB", "#AARRGGBB" or a colour name, the '#' may be left out; null when it is no colour. */
private fun parseSeedColor(text: String): Int? {
    val t = text.trim()
    // Blank or whitespace-only text yields null without calling parseColor.
    if (t.isEmpty()) return null
    // The text is first parsed as given, which covers a leading '#' or a colour name. If
    // parseColor throws, it is retried with '#' prefixed, so "4A90D9" becomes "#4A90D9". If both
    // fail, the result is null rather than an exception.
    return runCatching { android.graphics.Color.parseColor(t) }
        .recoverCatching { android.graphics.Color.parseColor("#$t") }
        .getOrNull()
}

@Composable
private fun GeneralSettingsCard() {
    // Each row shows one AppPrefs flag and writes the toggled value through the flag's own update
    // method.
    SettingsCard(title = "常规") {
        SettingsSwitchRow(
            title = "自动检查更新",
            subtitle = "打开 App 时在后台检查新版本",
            checked = AppPrefs.autoCheckUpdate,
        ) { AppPrefs.updateAutoCheckUpdate(it) }
        SettingsSwitchRow(
            title = "后台优先排序",
            subtitle = "在后台运行的应用和进程排在前面",
            checked = AppPrefs.sortBackgroundFirst,
        ) { AppPrefs.updateSortBackgroundFirst(it) }
        SettingsSwitchRow(
            title = "显示未运行进程",
            subtitle = "应用详情的进程列表里也列出没有运行的已声明进程",
            checked = AppPrefs.showInactiveProcesses,
        ) { AppPrefs.updateShowInactiveProcesses(it) }
    }
}

@Composable
private fun MemorySettingsEntry() {
    // Read during composition and captured by the click lambda below, which starts MemoryActivity
    // with an explicit intent.
    val context = LocalContext.current
    SettingsCard(title = "内存回收") {
        // The whole row is the click target, the same as the switch rows in the other cards.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { context.startActivity(Intent(context, MemoryActivity::class.java)) }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "内存回收设置", style = MaterialTheme.typography.bodyLarge)
                Text(
                    text = "总开关、回收强度、前台压制和高级设置",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The chevron is decorative, so with a null contentDescription, accessibility reads
            // only the row's texts.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        }
    }
}

@Composable
private fun XiaomiCompatCard() {
    // Coroutines launched in this scope are cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()
    // Null means no status has loaded yet. The text then shows the detecting message and the
    // action buttons stay hidden.
    var status by remember { mutableStateOf<MilletControl.Status?>(null) }
    // True while an action runs. It makes a second call to runMilletAction return at once and
    // disables both buttons.
    var busy by remember { mutableStateOf(false) }
    // Output of the most recent action. It stays null, and takes no space, until the first action
    // finishes.
    var message by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the status loads once when the card enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { status = xiaomiCompatRefreshStatus() }

    // busy is set in the click itself, before the coroutine starts, so a second tap before the
    // action finishes returns early instead of starting another action.
    fun runMilletAction(action: suspend () -> MilletControl.ActionResult) {
        if (busy) return
        busy = true
        scope.launch {
            val result = action()
            // The action's output is shown whether it succeeded or not. Only the prefix shows the
            // outcome.
            message = if (result.ok) "完成：${result.output}" else "失败：${result.output}"
            // The status is re-read after each action so that the disabled flag, and with it the
            // buttons' enabled states, reflect what the action did.
            status = xiaomiCompatApplyStatus()
            // Cleared only after the new status is in, so both buttons stay disabled until then.
            busy = false
        }
    }

    SettingsCard(title = "小米 millet 兼容") {
        Text(
            text = "MIUI / HyperOS 自带的 millet（Greeze）冻结服务会和本模块互相抢进程。这里可以禁用它，恢复时按安装时的备份还原。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.size(8.dp))
        // Copied to a local val because a delegated state property cannot be smart-cast. The whole
        // card then works from one status value.
        val s = status
        Text(
            text = when {
                s == null -> "正在检测…"
                !s.root -> "没有 root 权限，无法检测或切换 millet"
                !s.moduleInstalled -> "没有找到模块的 millet_ctl.sh，请确认模块已刷入"
                !s.xiaomi -> "当前不是小米 / Redmi / POCO 设备，无需处理"
                else -> buildString {
                    append(if (s.detected) "已检测到 millet" else "未检测到 millet")
                    append(if (s.disabled) "，已禁用" else "，运行中")
                    if (s.kernelLoaded) append("\n内核模块已加载")
                    if (s.otherModule) append("\n另有模块在处理 millet")
                    append(if (s.backup) "\n有安装时的备份" else "\n没有备份")
                }
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        message?.let {
            Spacer(Modifier.size(4.dp))
            Text(text = it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Buttons appear under the same conditions that let the detail text through.
        if (s != null && s.root && s.moduleInstalled && s.xiaomi) {
            Spacer(Modifier.size(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // When not busy, exactly one button is enabled: disable while millet runs, and
                // restore once it is disabled.
                OutlinedButton(onClick = { runMilletAction { MilletControl.disable() } }, enabled = !busy && !s.disabled) {
                    Text("禁用 millet")
                }
                OutlinedButton(onClick = { runMilletAction { MilletControl.enable() } }, enabled = !busy && s.disabled, content = restoreLambda)
            }
        }
    }
}
