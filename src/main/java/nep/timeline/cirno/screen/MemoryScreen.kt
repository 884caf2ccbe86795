/*
 * Provides the Compose settings screen for memory reclaim. Each load prepares a root log
 * directory, reads the saved config and turns MemorySettings into an immutable MemoryUiConfig held
 * as screen state. Every control edits that state through persist, which applies a copy transform,
 * skips unchanged results and hands the whole config to saveUiConfig. saveUiConfig writes the
 * fields back into GlobalVars as a ConfigWriter task, saves them, and posts the outcome to the
 * main thread. While the screen is shown, a polling loop reloads RuntimeState every two seconds,
 * and presets bundle ten tuning values that can be applied and recognised.
 */
package nep.timeline.cirno.screen

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.topjohnwu.superuser.Shell
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nep.timeline.cirno.GlobalVars
import nep.timeline.cirno.client.RuntimeClient
import nep.timeline.cirno.client.UpdateChecker
import nep.timeline.cirno.configs.ConfigManager
import nep.timeline.cirno.configs.ConfigWriter
import nep.timeline.cirno.configs.settings.GlobalSettings
import nep.timeline.cirno.memory.MemorySettings
import nep.timeline.cirno.runtime.RuntimeState
import nep.timeline.cirno.ui.AppBackground
import nep.timeline.cirno.ui.CirnoTheme

/**
 * Every field has a default, so MemoryUiConfig() is complete: 5 s sampling, 15 s cooldown, and
 * byte limits of 32 MiB (33,554,432) and 128 MiB (134,217,728).
 */
internal data class MemoryUiConfig(
    val enabled: Boolean = true,
    val dryRun: Boolean = false,
    val enableReclaim: Boolean = true,
    val enableCompact: Boolean = true,
    val useSwapReclaim: Boolean = false,
    val frozenOnly: Boolean = true,
    val screenOffOnly: Boolean = false,
    val sampleIntervalMs: Int = 5000,
    val psiSomeThreshold: Double = 5.0,
    val psiHighMultiplier: Double = 2.0,
    val psiStopThreshold: Double = 1.0,
    val cooldownMs: Int = 15000,
    val maxRoundsPerCycle: Int = 2,
    val maxAppsPerRound: Int = 4,
    val minCgroupBytes: Long = (32L * 1024 * 1024),
    val maxBytesPerApp: Long = (128L * 1024 * 1024),
    val reclaimRatio: Double = 0.1,
    val foregroundGuard: Boolean = false,
    val foregroundHighRatio: Double = 0.8,
    val foregroundColdCompact: Boolean = false,
    val foregroundColdIntervalMs: Int = 30000,
    val foregroundReclaim: Boolean = false,
    val requestSeq: Long = 0L,
)

/**
 * Named bundle of memory-reclaim tuning values; name and description are for display only and take
 * no part in applying or matching.
 */
private data class RecyclePreset(
    val name: String,
    val description: String,
    val psiSomeThreshold: Double,
    val psiHighMultiplier: Double,
    val psiStopThreshold: Double,
    val cooldownMs: Int,
    val maxRoundsPerCycle: Int,
    val maxAppsPerRound: Int,
    val minCgroupBytes: Long,
    val maxBytesPerApp: Long,
    val reclaimRatio: Double,
    val sampleIntervalMs: Int
) {
    /**
     * copy overwrites only these ten fields, so every other setting in the config is kept as it
     * was.
     */
    fun applyTo(config: MemoryUiConfig): MemoryUiConfig =
        config.copy(
            sampleIntervalMs = sampleIntervalMs,
            psiSomeThreshold = psiSomeThreshold,
            psiHighMultiplier = psiHighMultiplier,
            psiStopThreshold = psiStopThreshold,
            cooldownMs = cooldownMs,
            maxRoundsPerCycle = maxRoundsPerCycle,
            maxAppsPerRound = maxAppsPerRound,
            minCgroupBytes = minCgroupBytes,
            maxBytesPerApp = maxBytesPerApp,
            reclaimRatio = reclaimRatio
        )

    /**
     * Checks exactly the fields applyTo sets, using exact equality, so any single edited value,
     * even a Double, means no match.
     */
    fun matches(config: MemoryUiConfig): Boolean =
        config.psiSomeThreshold == psiSomeThreshold &&
            config.psiHighMultiplier == psiHighMultiplier &&
            config.psiStopThreshold == psiStopThreshold &&
            config.cooldownMs == cooldownMs &&
            config.maxRoundsPerCycle == maxRoundsPerCycle &&
            config.maxAppsPerRound == maxAppsPerRound &&
            config.minCgroupBytes == minCgroupBytes &&
            config.maxBytesPerApp == maxBytesPerApp &&
            config.reclaimRatio == reclaimRatio &&
            config.sampleIntervalMs == sampleIntervalMs
}

/**
 * Bytes in one MiB, 1,048,576. The preset table and the two MiB number fields scale by it, e.g. 64
 * * MIB = 67,108,864.
 */
private const val MIB = 1024L * 1024

// 「均衡」与 MemoryUiConfig 的默认值相同.
private val RECYCLE_PRESETS = listOf(
    RecyclePreset("保守", "压力较高时才回收, 每轮只处理少量应用, 开销最小", 10.0, 2.0, 3.0, 30000, 1, 2, 64 * MIB, 64 * MIB, 0.05, 10000),
    RecyclePreset("均衡", "默认参数, 适合大多数设备", 5.0, 2.0, 1.0, 15000, 2, 4, 32 * MIB, 128 * MIB, 0.1, 5000),
    RecyclePreset("激进", "更早、更频繁地回收, 适合内存较小的设备", 2.0, 1.5, 0.5, 8000, 4, 8, 16 * MIB, 256 * MIB, 0.2, 3000),
)

/**
 * Being an object, each lambda is built once per process, so callers always get the same instance
 * and Compose can skip content that has not changed.
 */
internal object MemoryScreenLabels {
    // Composable lambda 缓存，避免每次重组重新创建闭包。
    private val refreshContent: @Composable RowScope.() -> Unit = {
        Text("刷新")
    }

    private val refreshStateContent: @Composable RowScope.() -> Unit = {
        Text("刷新状态")
    }

    private val reclaimNowContent: @Composable RowScope.() -> Unit = {
        Text("立即回收一次")
    }

    private val overwriteConfigContent: @Composable RowScope.() -> Unit = {
        Text("仍要写入（覆盖损坏的配置）")
    }

    private val cancelContent: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * The RowScope-free type suits slots that are not laid out in a Row.
     */
    private val resetDialogTitleContent: @Composable () -> Unit = {
        Text("恢复默认设置")
    }

    private val resetConfirmContent: @Composable RowScope.() -> Unit = {
        Text("恢复默认")
    }

    private val resetDialogTextContent: @Composable () -> Unit = {
        Text("会把所有内存回收参数（总开关、回收强度、前台压制、高级设置）重置为默认值，此操作无法撤销。")
    }

    /**
     * The error colour is read during composition, so it follows the active theme.
     */
    private val resetButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "恢复默认设置",
            color = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Each getter returns the stored instance, never a new lambda.
     */
    val refresh: @Composable RowScope.() -> Unit
        get() = refreshContent

    val refreshState: @Composable RowScope.() -> Unit
        get() = refreshStateContent

    val reclaimNow: @Composable RowScope.() -> Unit
        get() = reclaimNowContent

    val overwriteConfig: @Composable RowScope.() -> Unit
        get() = overwriteConfigContent

    val cancel: @Composable RowScope.() -> Unit
        get() = cancelContent

    val resetDialogTitle: @Composable () -> Unit
        get() = resetDialogTitleContent

    val resetConfirm: @Composable RowScope.() -> Unit
        get() = resetConfirmContent

    val resetDialogText: @Composable () -> Unit
        get() = resetDialogTextContent

    val resetButton: @Composable RowScope.() -> Unit
        get() = resetButtonContent
}

/**
 * False covers both a non-root shell and any exception thrown during setup or the config read.
 */
internal fun setupRootLogDirectory(): Boolean = runCatching {
    // Without root it returns before touching the filesystem or the config. The only caller runs
    // this on Dispatchers.IO.
    if (!Shell.getShell().isRoot) return@runCatching false
    Shell.cmd("mkdir -p /data/misc/CirnoRecycle/log").exec()
    // The config read holds ConfigWriter.LOCK, the same lock loadUiConfig takes, so the two never
    // run at once.
    synchronized(ConfigWriter.LOCK) {
        ConfigManager.manager.readConfigSU()
    }
    true
}.getOrDefault(false)

/**
 * Reads the memory settings ConfigManager last loaded; before any load they are the defaults.
 */
internal fun loadUiConfig(): MemoryUiConfig = synchronized(ConfigWriter.LOCK) {
    // Either a null globalSettings or a null memory section yields a fresh MemorySettings instead
    // of failing.
    val m = GlobalVars.globalSettings?.memory ?: MemorySettings()
    // Copies every field one by one, mirroring the assignments in saveUiConfig. A field added to
    // MemoryUiConfig must be added here and there too, or it is dropped on the round trip.
    MemoryUiConfig(
        enabled = m.enabled,
        dryRun = m.dryRun,
        enableReclaim = m.enableReclaim,
        enableCompact = m.enableCompact,
        useSwapReclaim = m.useSwapReclaim,
        frozenOnly = m.frozenOnly,
        screenOffOnly = m.screenOffOnly,
        sampleIntervalMs = m.sampleIntervalMs,
        psiSomeThreshold = m.psiSomeThreshold,
        psiHighMultiplier = m.psiHighMultiplier,
        psiStopThreshold = m.psiStopThreshold,
        cooldownMs = m.cooldownMs,
        maxRoundsPerCycle = m.maxRoundsPerCycle,
        maxAppsPerRound = m.maxAppsPerRound,
        minCgroupBytes = m.minCgroupBytes,
        maxBytesPerApp = m.maxBytesPerApp,
        reclaimRatio = m.reclaimRatio,
        foregroundGuard = m.foregroundGuard,
        foregroundHighRatio = m.foregroundHighRatio,
        foregroundColdCompact = m.foregroundColdCompact,
        foregroundColdIntervalMs = m.foregroundColdIntervalMs,
        foregroundReclaim = m.foregroundReclaim,
        requestSeq = m.requestSeq,
    )
}

/**
 * Each call delegates to loadUiConfig; this wrapper adds no caching or error handling.
 */
internal fun loadUiConfigSnapshot(): MemoryUiConfig {
    return loadUiConfig()
}

// 在写配置线程上把所有字段写回 MemorySettings 并保存, 结果回到主线程.
private fun saveUiConfig(config: MemoryUiConfig, onResult: (Boolean) -> Unit) {
    // The whole block runs as one ConfigWriter task, and the callback is posted afterward even
    // when the write throws.
    ConfigWriter.submit {
        val ok = runCatching {
            // Missing settings objects are created and attached to GlobalVars before any field is
            // set, so the values land in the shared settings even when none existed.
            val settings = GlobalVars.globalSettings ?: GlobalSettings().also { GlobalVars.globalSettings = it }
            val m = settings.memory ?: MemorySettings().also { settings.memory = it }
            m.enabled = config.enabled
            m.dryRun = config.dryRun
            m.enableReclaim = config.enableReclaim
            m.enableCompact = config.enableCompact
            m.useSwapReclaim = config.useSwapReclaim
            m.frozenOnly = config.frozenOnly
            m.screenOffOnly = config.screenOffOnly
            m.sampleIntervalMs = config.sampleIntervalMs
            m.psiSomeThreshold = config.psiSomeThreshold
            m.psiHighMultiplier = config.psiHighMultiplier
            m.psiStopThreshold = config.psiStopThreshold
            m.cooldownMs = config.cooldownMs
            m.maxRoundsPerCycle = config.maxRoundsPerCycle
            m.maxAppsPerRound = config.maxAppsPerRound
            m.minCgroupBytes = config.minCgroupBytes
            m.maxBytesPerApp = config.maxBytesPerApp
            m.reclaimRatio = config.reclaimRatio
            m.foregroundGuard = config.foregroundGuard
            m.foregroundHighRatio = config.foregroundHighRatio
            m.foregroundColdCompact = config.foregroundColdCompact
            m.foregroundColdIntervalMs = config.foregroundColdIntervalMs
            m.foregroundReclaim = config.foregroundReclaim
            m.requestSeq = config.requestSeq
            // The Boolean from saveConfigSU is the block's result. Any exception while copying or
            // saving becomes false through getOrElse.
            ConfigManager.manager.saveConfigSU()
        }.getOrElse { false }
        // Posting to the main looper lets onResult touch Compose state and show a Toast, which the
        // callers' callbacks both do.
        Handler(Looper.getMainLooper()).post { onResult(ok) }
    }
}

/**
 * Runs UpdateChecker.check synchronously on the calling thread, so callers pick the dispatcher.
 */
internal fun runUpdateCheck(): UpdateChecker.Result = UpdateChecker.check()

/**
 * Never returns on its own; it runs until the calling coroutine is cancelled.
 */
suspend fun pollRuntimeState(runtimeState: MutableState<RuntimeState?>) {
    // Only the load runs on Dispatchers.IO. The state write and the delay stay on the caller's
    // dispatcher, and cancellation takes effect at withContext or delay.
    while (true) {
        // A failed load overwrites the previous state with null.
        runtimeState.value = withContext(Dispatchers.IO) { loadRuntimeState() }
        // Pause 2 seconds between loads.
        delay(2_000)
    }
}

/**
 * Single reload; a failed load clears the held state to null.
 */
suspend fun refreshRuntimeState(runtimeState: MutableState<RuntimeState?>) {
    // Uses loadLatestRuntimeState rather than the polling loop's loadRuntimeState. The next poll
    // tick still replaces the value.
    runtimeState.value = withContext(Dispatchers.IO) { loadLatestRuntimeState() }
}

/**
 * Wraps the screen content in CirnoTheme and AppBackground.
 */
@Composable
fun MemoryScreen() {
    CirnoTheme {
        AppBackground {
            MemoryScreenContent()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MemoryScreenContent() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Incrementing reloadKey restarts the config-loading effect. The Refresh action in the top bar
    // is the only place that increments it.
    var reloadKey by remember { mutableIntStateOf(0) }
    // loaded stays false until the first load finishes. persist ignores every edit until then, so
    // the defaults shown before the read are never saved.
    var loaded by remember { mutableStateOf(false) }
    // rootOk starts true, so the no-root notice cannot appear before the first check. The notice
    // also requires loaded.
    var rootOk by remember { mutableStateOf(true) }
    var configCorrupted by remember { mutableStateOf(false) }
    // Starts at the defaults and is replaced only by a successful load or by persist.
    var ui by remember { mutableStateOf(MemoryUiConfig()) }
    // Kept as a MutableState holder rather than a delegated var, because pollRuntimeState and
    // refreshRuntimeState take the holder and write into it.
    val runtime = remember { mutableStateOf<RuntimeState?>(null) }
    var showResetDialog by remember { mutableStateOf(false) }
    // Null hides the update line. Otherwise it holds the checking message or the text of the last
    // result.
    var updateText by remember { mutableStateOf<String?>(null) }

    // Keyed on reloadKey, so this runs on first composition and again after each Refresh,
    // cancelling any run still in progress.
    LaunchedEffect(reloadKey) {
        // 先准备 root 日志目录并读取配置, 再把 MemorySettings 转成界面状态.
        val snapshot = withContext(Dispatchers.IO) {
            // Returns null when root setup fails, so the config is read only after
            // setupRootLogDirectory succeeds.
            if (setupRootLogDirectory()) loadUiConfigSnapshot() else null
        }
        rootOk = snapshot != null
        // On failure ui keeps its previous value, so a failed refresh does not reset the screen to
        // defaults.
        if (snapshot != null) ui = snapshot
        // Copied from the global flag after the read. The overwrite button later clears both
        // copies.
        configCorrupted = GlobalVars.configCorrupted
        loaded = true
    }

    // Keyed on Unit, so polling starts once and stops only when the screen leaves composition.
    LaunchedEffect(Unit) { pollRuntimeState(runtime) }

    // Short toast on the composition's context, called from click handlers and from main-thread
    // save callbacks.
    fun toast(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    // Single write path for the controls. transform gets the current ui and returns the wanted
    // config, and onSaved runs only after a successful save.
    fun persist(
        onSaved: (() -> Unit)? = null,
        transform: (MemoryUiConfig) -> MemoryUiConfig,
    ) {
        // Edits are dropped before loading, without root, or while the file is marked corrupted.
        // The last two cases show a toast explaining why.
        if (!loaded) return
        if (!rootOk) {
            toast("没有 root 权限, 设置不会被保存")
            return
        }
        if (configCorrupted) {
            toast("配置文件损坏，写入已锁定；请先确认覆盖")
            return
        }
        val next = transform(ui)
        // Data-class equality compares all 23 fields, so a transform that changes nothing skips
        // the write. Re-applying the preset already in use is one such case.
        if (next == ui) return
        // ui is updated before the write completes, so the controls show the new value at once.
        // The save result only decides between onSaved and an error toast.
        ui = next
        saveUiConfig(next) { ok ->
            if (ok) onSaved?.invoke() else toast("保存失败: 请检查 root 权限或查看日志")
        }
    }

    // Transparent container and top-bar colours let AppBackground show through.
    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text("内存回收") },
                navigationIcon = {
                    IconButton(onClick = { (context as? Activity)?.finish() }) {
                        // The back button finishes the host only when the context is an Activity.
                        // Otherwise the tap does nothing.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    TextButton(onClick = { reloadKey++ }, content = MemoryScreenLabels.refresh)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Shown only after a load has finished without root.
            if (loaded && !rootOk) {
                MemoryNoticeCard("没有 root 权限: 无法读取或保存内存回收配置 (请在 Magisk / KernelSU / APatch 里授权后点「刷新」)")
            }

            if (configCorrupted) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = "配置文件损坏, 已停止写入以免覆盖原有内容。确认后会用当前页面的设置重写整个配置文件。",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                        Spacer(Modifier.size(8.dp))
                        // Clears the global flag and the screen flag first. It then writes the
                        // current ui directly with saveUiConfig, bypassing persist and its
                        // corrupted-file check.
                        Button(
                            onClick = {
                                GlobalVars.configCorrupted = false
                                configCorrupted = false
                                val current = ui
                                saveUiConfig(current) { ok ->
                                    if (ok) toast("已覆盖配置文件") else toast("保存失败: 请检查 root 权限或查看日志")
                                }
                            },
                            content = MemoryScreenLabels.overwriteConfig,
                        )
                    }
                }
            }

            // The status refresh button and the polling loop both write runtime, so whichever
            // finishes last is shown.
            MemorySectionCard(title = "运行状态") {
                val state = runtime.value
                // A null state shows the not-running message, with RuntimeClient.lastError in
                // parentheses when it is non-null. Otherwise updatedAtMs is read as epoch
                // milliseconds and shown as HH:mm:ss in the device locale, e.g. 13:05:09.
                Text(
                    text = if (state == null) {
                        "读取不到运行状态: 模块可能没有在运行" + (RuntimeClient.lastError?.let { " ($it)" } ?: "")
                    } else {
                        "模块运行中, 更新于 " + SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(state.updatedAtMs))
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // isNullOrBlank hides the last-action line when the message is null, empty or only
                // whitespace.
                if (state != null && !state.lastActionMessage.isNullOrBlank()) {
                    Text(
                        text = "最近操作: ${state.lastActionMessage}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        onClick = { scope.launch { refreshRuntimeState(runtime) } },
                        content = MemoryScreenLabels.refreshState,
                    )
                    // The checking message is set before launching so it appears at once. The
                    // check itself runs on Dispatchers.IO.
                    TextButton(onClick = {
                        updateText = "正在检查更新…"
                        scope.launch {
                            val result = withContext(Dispatchers.IO) { runUpdateCheck() }
                            // The when is used as a value, so it must cover every Result case. A
                            // release URL, when present, is appended after a colon.
                            updateText = when (result) {
                                is UpdateChecker.Result.Available -> "发现新版本 ${result.info.version}" +
                                    (result.info.releaseUrl?.let { ": $it" } ?: "")
                                is UpdateChecker.Result.UpToDate -> "已是最新版本 (${result.remoteVersion})"
                                is UpdateChecker.Result.Failed -> "检查更新失败: ${result.message}"
                            }
                        }
                    }) { Text("检查更新") }
                }
                updateText?.let {
                    Text(text = it, style = MaterialTheme.typography.bodySmall)
                }
            }

            MemorySectionCard(title = "总开关") {
                // Each switch passes a copy transform to persist, so only the toggled field
                // changes and every other field keeps its value from ui.
                MemorySwitchRow("启用内存回收", "根据内存压力 (PSI) 回收后台应用的内存", ui.enabled) { v ->
                    persist { it.copy(enabled = v) }
                }
                MemorySwitchRow("试运行", "只记录日志, 不实际回收", ui.dryRun) { v ->
                    persist { it.copy(dryRun = v) }
                }
                Spacer(Modifier.size(4.dp))
                OutlinedButton(
                    onClick = {
                        // MemoryService 发现 requestSeq 变化后立即回收一轮.
                        persist(onSaved = { toast("已请求回收, 模块会在下次采样时执行") }) {
                            // requestSeq + 1 always differs from the current value, so this edit
                            // is never skipped as unchanged; e.g. 0 becomes 1.
                            it.copy(requestSeq = it.requestSeq + 1)
                        }
                    },
                    content = MemoryScreenLabels.reclaimNow,
                )
            }

            MemorySectionCard(title = "回收强度") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is selected when all ten preset fields equal ui exactly. The three
                    // presets differ in psiSomeThreshold, so at most one chip is selected at a
                    // time.
                    RECYCLE_PRESETS.forEach { preset ->
                        FilterChip(
                            selected = preset.matches(ui),
                            onClick = { persist { preset.applyTo(it) } },
                            label = { Text(preset.name) },
                        )
                    }
                }
                // firstOrNull picks the matching preset's description. After a single advanced
                // edit, such as cooldown 15000 to 16000 from the defaults, nothing matches and the
                // custom-parameters text is shown.
                Text(
                    text = RECYCLE_PRESETS.firstOrNull { it.matches(ui) }?.description ?: "自定义参数 (见高级设置)",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                MemorySwitchRow("L1 回收 (memory.reclaim)", "把后台应用的内存交给内核回收, 需要 Linux 5.19+", ui.enableReclaim) { v ->
                    persist { it.copy(enableReclaim = v) }
                }
                MemorySwitchRow("L2 压缩", "压缩后台应用进程的冷页", ui.enableCompact) { v ->
                    persist { it.copy(enableCompact = v) }
                }
                MemorySwitchRow("回收时允许使用 swap", "memory.reclaim 可以把内存换出到 swap / zram", ui.useSwapReclaim) { v ->
                    persist { it.copy(useSwapReclaim = v) }
                }
                MemorySwitchRow("只回收已冻结的应用", "关闭后也会回收未冻结的后台应用", ui.frozenOnly) { v ->
                    persist { it.copy(frozenOnly = v) }
                }
                MemorySwitchRow("仅在息屏时自动回收", "亮屏时不自动回收 (手动回收不受影响)", ui.screenOffOnly) { v ->
                    persist { it.copy(screenOffOnly = v) }
                }
            }

            MemorySectionCard(title = "前台压制") {
                MemorySwitchRow("前台防护", "用 memory.high 限制前台应用的内存占用", ui.foregroundGuard) { v ->
                    persist { it.copy(foregroundGuard = v) }
                }
                MemoryNumberField("前台 memory.high 比例 (0.5~0.95)", ui.foregroundHighRatio, { it.toString() }, { it.toDoubleOrNull() }, ui.foregroundGuard) { v ->
                    persist { it.copy(foregroundHighRatio = v) }
                }
                MemorySwitchRow("前台冷页压缩", "定期压缩前台可见应用的冷页 (需要开启 L2 压缩)", ui.foregroundColdCompact) { v ->
                    persist { it.copy(foregroundColdCompact = v) }
                }
                // Enabled only while foregroundColdCompact is on.
                MemoryNumberField("冷页压缩间隔 (毫秒)", ui.foregroundColdIntervalMs, { it.toString() }, { it.toIntOrNull() }, ui.foregroundColdCompact) { v ->
                    persist { it.copy(foregroundColdIntervalMs = v) }
                }
                MemorySwitchRow("前台回收", "对前台应用的 cgroup 也执行 memory.reclaim", ui.foregroundReclaim) { v ->
                    persist { it.copy(foregroundReclaim = v) }
                }
            }

            MemorySectionCard(title = "高级设置") {
                // The advanced fields are always enabled. Parsed values go to persist unchecked,
                // so zero or negative numbers are saved as typed.
                MemoryNumberField("采样间隔 (毫秒)", ui.sampleIntervalMs, { it.toString() }, { it.toIntOrNull() }) { v ->
                    persist { it.copy(sampleIntervalMs = v) }
                }
                MemoryNumberField("压力阈值 (PSI avg10)", ui.psiSomeThreshold, { it.toString() }, { it.toDoubleOrNull() }) { v ->
                    persist { it.copy(psiSomeThreshold = v) }
                }
                MemoryNumberField("高压乘数", ui.psiHighMultiplier, { it.toString() }, { it.toDoubleOrNull() }) { v ->
                    persist { it.copy(psiHighMultiplier = v) }
                }
                MemoryNumberField("停止阈值 (PSI avg10)", ui.psiStopThreshold, { it.toString() }, { it.toDoubleOrNull() }) { v ->
                    persist { it.copy(psiStopThreshold = v) }
                }
                MemoryNumberField("回收冷却 (毫秒)", ui.cooldownMs, { it.toString() }, { it.toIntOrNull() }) { v ->
                    persist { it.copy(cooldownMs = v) }
                }
                MemoryNumberField("高压时每次最多轮数", ui.maxRoundsPerCycle, { it.toString() }, { it.toIntOrNull() }) { v ->
                    persist { it.copy(maxRoundsPerCycle = v) }
                }
                MemoryNumberField("每轮最多应用数", ui.maxAppsPerRound, { it.toString() }, { it.toIntOrNull() }) { v ->
                    persist { it.copy(maxAppsPerRound = v) }
                }
                // Shown in whole MiB and stored in bytes: 33,554,432 bytes displays as 32, and
                // typing 48 stores 50,331,648. A byte count that is not a whole MiB is shown
                // truncated by the integer division.
                MemoryNumberField("最小 cgroup 占用 (MiB)", ui.minCgroupBytes, { (it / MIB).toString() }, { it.toLongOrNull()?.times(MIB) }) { v ->
                    persist { it.copy(minCgroupBytes = v) }
                }
                MemoryNumberField("每个应用回收上限 (MiB)", ui.maxBytesPerApp, { (it / MIB).toString() }, { it.toLongOrNull()?.times(MIB) }) { v ->
                    persist { it.copy(maxBytesPerApp = v) }
                }
                MemoryNumberField("回收比例 (0~1)", ui.reclaimRatio, { it.toString() }, { it.toDoubleOrNull() }) { v ->
                    persist { it.copy(reclaimRatio = v) }
                }
            }

            OutlinedButton(
                onClick = { showResetDialog = true },
                modifier = Modifier.fillMaxWidth(),
                content = MemoryScreenLabels.resetButton,
            )
            Spacer(Modifier.size(8.dp))
        }
    }

    // Composed outside the Scaffold only while showResetDialog is true. Dismissing or cancelling
    // just clears the flag without writing.
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            title = MemoryScreenLabels.resetDialogTitle,
            text = MemoryScreenLabels.resetDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showResetDialog = false
                        // requestSeq 是回收请求序号, 不是参数, 保留原值.
                        persist { MemoryUiConfig(requestSeq = it.requestSeq) }
                    },
                    content = MemoryScreenLabels.resetConfirm,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showResetDialog = false },
                    content = MemoryScreenLabels.cancel,
                )
            },
        )
    }
}

/**
 * Error-coloured card for a single notice line, used for the no-root message.
 */
@Composable
private fun MemoryNoticeCard(text: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = text,
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Card that puts a title and divider above the caller's content. That content runs in the inner
 * Column's scope.
 */
@Composable
private fun MemorySectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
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

@Composable
private fun MemorySwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // 整行可点, 开关本身不单独处理点击.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the texts the remaining width, keeping the switch at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.bodyLarge)
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Passing null for onCheckedChange makes the Switch display-only, so the toggleable Row is
        // the single click target and each tap flips the value once.
        Switch(checked = checked, onCheckedChange = null)
    }
}

// 输入能解析且与当前值不同时才提交; 解析不了的内容只留在输入框里.
@Composable
private fun <T> MemoryNumberField(
    label: String,
    value: T,
    format: (T) -> String,
    parse: (String) -> T?,
    enabled: Boolean = true,
    onValueChange: (T) -> Unit,
) {
    // Keyed on value, so the text resets to the formatted value whenever the stored value changes,
    // including after a preset, a reset or a reload.
    var text by remember(value) { mutableStateOf(format(value)) }
    // Every keystroke that parses to a different value commits at once, so typing 1500 into an
    // empty Int field saves 1, 15, 150 and 1500 in turn. Input is trimmed before parsing.
    OutlinedTextField(
        value = text,
        onValueChange = { input ->
            text = input
            parse(input.trim())?.let { if (it != value) onValueChange(it) }
        },
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
    )
}
