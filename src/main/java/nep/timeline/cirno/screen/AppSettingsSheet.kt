/*
 * Renders the settings screen for one package and user: freezing switches, the whitelist toggle,
 * per-process freeze rules and manual freeze/thaw buttons. Two effects feed it. One loads the
 * stored options on the IO dispatcher whenever the package or user changes. The other polls the
 * runtime state about once a second while the host lifecycle is resumed. Option edits go through
 * persist, which updates the shown value first and then writes through AppOptionsStore. Runtime
 * commands go through sendAction, which sends, waits, reloads the runtime state and toasts
 * matching feedback, while the process list merges declared process names with the live processes
 * of the runtime snapshot.
 */
package nep.timeline.cirno.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nep.timeline.cirno.CommonConstants
import nep.timeline.cirno.GlobalVars
import nep.timeline.cirno.client.AppOptionsStore
import nep.timeline.cirno.client.AppOptionsValue
import nep.timeline.cirno.client.AppPrefs
import nep.timeline.cirno.client.ProcessCatalog
import nep.timeline.cirno.client.RuntimeClient
import nep.timeline.cirno.configs.settings.AppOptions
import nep.timeline.cirno.runtime.AppRuntimeState
import nep.timeline.cirno.runtime.RuntimeAction
import nep.timeline.cirno.runtime.RuntimeState

/**
 * Result of loadAppSettings. configReady set to false makes the screen show the "no config file
 * yet" card, and white seeds the whitelist switch.
 */
data class AppSettingsLoad(
    val configReady: Boolean,
    val options: AppOptionsValue,
    val white: Boolean,
)

/**
 * One row of the process list. For a declared process that is not running, buildProcessRows fills
 * pid with 0, sets both frozen flags to false and sets running to false.
 */
internal data class ProcessRowUi(
    val name: String,
    val pid: Int,
    val frozen: Boolean,
    val manuallyFrozen: Boolean,
    val running: Boolean,
)

/**
 * Copies every field of the value onto the mutable AppOptions handed in by AppOptionsStore.update.
 * selected is wrapped in a new LinkedHashSet, so the options get their own set and keep the
 * value's iteration order.
 */
private fun AppOptionsValue.applyTo(options: AppOptions) {
    options.enabled = enabled
    options.keepAudio = keepAudio
    options.keepNetwork = keepNetwork
    options.keepAlarms = keepAlarms
    options.allowReclaim = allowReclaim
    options.wakeOnPush = wakeOnPush
    options.allowFreezeGoogle = allowFreezeGoogle
    options.processMode = processMode
    options.selectedProcesses = LinkedHashSet(selected)
}

/**
 * Settings screen for one app. appName is only displayed, while packageName and userId key the
 * loading, the polling and every store and runtime call.
 */
@Composable
fun AppSettingsContent(
    appName: String,
    packageName: String,
    userId: Int,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val loaded = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val optionsUi = remember { mutableStateOf<AppOptionsValue?>(null) }
    val whitelisted = remember { mutableStateOf(false) }
    val runtime = remember { mutableStateOf<RuntimeState?>(null) }
    // Starts as true so the "no config yet" card cannot flash before the first load finishes. That
    // card also requires loaded to be true.
    val configReady = remember { mutableStateOf(true) }
    val configCorrupted = remember { mutableStateOf(false) }

    // Keyed on package and user, so switching apps cancels and reruns the load. On a null
    // snapshot, loaded stays false: the loading card then stays on screen under the error card,
    // the option sections never render, and sendAction refuses to run.
    LaunchedEffect(packageName, userId) {
        val snapshot = withContext(Dispatchers.IO) { loadAppSettings(packageName, userId) }
        if (snapshot == null) {
            loadError.value = "读取配置失败: 需要 root 权限 (请在 Magisk / KernelSU / APatch 里授权)"
            loaded.value = false
            return@LaunchedEffect
        }
        optionsUi.value = snapshot.options
        whitelisted.value = snapshot.white
        configReady.value = snapshot.configReady
        // The corruption flag comes from the global GlobalVars rather than from the snapshot. It
        // is sampled only when this effect runs, so it changes on screen only after a reload.
        configCorrupted.value = GlobalVars.configCorrupted
        loaded.value = true
        loadError.value = null
    }

    // Polling needs the context to be a LifecycleOwner; any other context gets no automatic
    // refresh. repeatOnLifecycle cancels the endless loop when the host leaves RESUMED and
    // restarts it on resume. A null result from loadRuntimeState is kept and read as "module not
    // running".
    LaunchedEffect(packageName, userId) {
        val owner = context as? LifecycleOwner ?: return@LaunchedEffect
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                runtime.value = loadRuntimeState()
                delay(1000)
            }
        }
    }

    // Derived on every recomposition. It is true exactly when the last poll or refresh returned a
    // runtime state.
    val moduleAlive = runtime.value != null
    // True only for Google-family packages whose loaded options have allowFreezeGoogle set to
    // false. Before the options load, optionsUi is null, the comparison `null == false` fails, and
    // the value is false.
    val googleProtected = CommonConstants.isGoogleFamily(packageName) && optionsUi.value?.allowFreezeGoogle == false

    fun Context.toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    // Every option edit goes through here. The write is refused while the config is marked
    // corrupted, and nothing happens before the options have loaded. A transform that returns an
    // equal value is skipped, so re-selecting the current mode writes nothing. The shown value
    // changes before the store call, and a failed save only toasts, so the screen keeps the new
    // value even though it was not stored.
    fun persist(transform: (AppOptionsValue) -> AppOptionsValue) {
        if (configCorrupted.value) {
            context.toast("配置文件损坏，写入已锁定；请先到内存设置页确认覆盖")
            return
        }
        val current = optionsUi.value ?: return
        val next = transform(current)
        if (next == current) return
        optionsUi.value = next
        // The first lambda runs with the store's AppOptions as its receiver, which is why `this`
        // is the target. The second lambda reports whether the write succeeded.
        AppOptionsStore.update(
            packageName,
            userId,
            { next.applyTo(this) },
            { ok ->
                if (!ok) context.toast("保存失败: 请检查 root 权限或查看日志")
            },
        )
    }

    // 先提示已发送, 稍后重新读取运行状态; 只有不早于本次操作 seq 的反馈才再提示一次.
    fun sendAction(
        action: String,
        pid: Int = 0,
        startTime: Long = -1,
    ) {
        // Runtime actions are gated on the options load, not on the runtime poll. They are
        // therefore blocked while the config has not been read, even if the module is running.
        if (!loaded.value) {
            context.toast("配置还没有读取完成")
            return
        }
        scope.launch {
            // sendRuntimeAction returns the sequence number assigned to this action, or null when
            // sending failed. It also receives the runtime state holder.
            val seq = withContext(Dispatchers.IO) {
                sendRuntimeAction(action, packageName, userId, pid, startTime, runtime)
            }
            if (seq == null) {
                context.toast("操作发送失败: 需要 root 权限, 或模块没有在运行")
                return@launch
            }
            context.toast("操作已发送, 正在执行…")
            // After a fixed wait of 2600 ms, the state is reloaded and the feedback is toasted
            // only if it belongs to this action or a later one. Example: the action got seq 7. A
            // state reporting lastActionSeq 6 toasts nothing, while seq 7 or 8 with a non-blank
            // message stamped less than 20000 ms ago toasts that message.
            delay(2600)
            runtime.value = withContext(Dispatchers.IO) { loadRuntimeState() }
            val confirmed = runtime.value?.takeIf {
                !it.lastActionMessage.isNullOrBlank() &&
                it.lastActionAtMs > 0 &&
                it.lastActionSeq >= seq &&
                System.currentTimeMillis() - it.lastActionAtMs < 20_000
            }
            confirmed?.lastActionMessage?.let { context.toast(it) }
        }
    }

    // The whole screen scrolls as one column, with 12dp spacing between cards.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = appName,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Example: userId 10 and package com.example show "10#com.example"; userId 0 shows
                // just "com.example".
                Text(
                    // userId 0 不显示前缀
                    text = if (userId != 0) "$userId#$packageName" else packageName,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.size(8.dp))
                // The app entry may be null either because the app has no live state or because
                // there is no runtime state at all. AppStatusLine tells these apart through
                // moduleAlive.
                AppStatusLine(state = RuntimeClient.findApp(runtime.value, packageName, userId), moduleAlive = moduleAlive)
                if (!moduleAlive) {
                    Spacer(Modifier.size(4.dp))
                    Text(
                        text = if (runtime.value == null) {
                            "读取不到运行状态: 确认 LSPosed 里已启用本模块并重启过; 状态文件: /data/misc/CirnoRecycle/RuntimeState.json"
                        } else {
                            ""
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // 20 秒内的最近一条操作反馈显示在这里.
                runtime.value?.let { st ->
                    if (!st.lastActionMessage.isNullOrBlank() && st.lastActionAtMs > 0 &&
                        System.currentTimeMillis() - st.lastActionAtMs < 20_000) {
                        Spacer(Modifier.size(6.dp))
                        Text(
                            text = "最近操作: ${st.lastActionMessage}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
        }

        // Shown only after a failed load. loadError is cleared again by the next successful load.
        loadError.value?.let { error ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = error,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        if (configCorrupted.value) {
            Card(modifier = Modifier.fillMaxWidth()) {
                // Locked-write warning: a title in the error colour above an explanation.
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = "配置文件解析失败，写入已锁定",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Changes are blocked so a config that might still be repaired by hand is not
                    // overwritten. Keep the quoted label matching the one on the memory reclaim
                    // settings page.
                    Text(
                        text = "为避免把可能还能手工修复的配置覆盖掉，这里暂时不能修改。确认要覆盖时，请先到「内存回收设置」页点「仍要写入（覆盖损坏的配置）」。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // The corruption check keeps this card from appearing together with the locked-write card.
        // Requiring loaded keeps it hidden until the first read succeeds.
        if (loaded.value && !configReady.value && !configCorrupted.value) {
            Card(modifier = Modifier.fillMaxWidth()) {
                // No config file yet. Coloured onSurfaceVariant, unlike the error-coloured lock
                // warning.
                Text(
                    text = "配置文件还没有生成（模块可能还没在 system_server 里运行）。现在修改会创建一份新配置。",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // While the load has not succeeded, this card ends the column, so none of the option or
        // process sections below are composed.
        if (!loaded.value) {
            Card(modifier = Modifier.fillMaxWidth()) {
                // Loading row: a 20dp spinner, a 12dp gap and the text, centred vertically on one
                // line.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(text = "正在读取配置…", style = MaterialTheme.typography.bodyMedium)
                }
            }
            return@Column
        }

        // A guard for the case where loaded is true but no options are held. The load effect
        // always sets both together.
        val ui = optionsUi.value ?: return@Column

        AppSectionCard(title = "冻结选项") {
            // The Google switch appears only for Google-family packages. It is followed by a
            // divider that separates it from the general switches.
            if (CommonConstants.isGoogleFamily(packageName)) {
                val allowFreezeGoogle = ui.allowFreezeGoogle
                AppSwitchRow(
                    title = "允许冻结 Google 服务",
                    subtitle = "默认关闭以保护 FCM 推送。不使用谷歌推送时可以打开；打开后会解除保护并参与自动冻结，关闭时会恢复保护并解冻。",
                    checked = allowFreezeGoogle,
                    onCheckedChange = { checked ->
                        persist {
                            // Turning the permission on also turns on automatic freezing in the
                            // same write. Turning it off leaves `enabled` unchanged.
                            if (checked) {
                                it.copy(enabled = true, allowFreezeGoogle = true)
                            } else {
                                it.copy(allowFreezeGoogle = false)
                            }
                        }
                        if (!checked && allowFreezeGoogle) {
                            sendAction(RuntimeAction.TYPE_THAW_APP)
                        }
                    },
                )
                HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp))
            }

            val enabled = ui.enabled
            // Disabled while the Google protection holds. Switching participation off from on also
            // thaws the whole app, so it does not stay frozen.
            AppSwitchRow(
                title = "参与自动冻结",
                subtitle = if (googleProtected) {
                    "Google 服务当前受保护, 先打开上面的「允许冻结 Google 服务」"
                } else {
                    "关闭后这个应用永远不会被冻结 (仍然可以被内存回收)"
                },
                checked = enabled,
                enabled = !googleProtected,
                onCheckedChange = { checked ->
                    persist { it.copy(enabled = checked) }
                    if (!checked && enabled) sendAction(RuntimeAction.TYPE_THAW_APP)
                },
            )

            // This row and the four after it each persist a single field through copy. persist
            // drops a toggle that leaves the value unchanged.
            AppSwitchRow(
                title = "后台播放音频时不冻结",
                subtitle = "默认开启. 关闭后即使正在放歌 / 放视频也会被冻结 (可能卡声音)",
                checked = ui.keepAudio,
                onCheckedChange = { v -> persist { it.copy(keepAudio = v) } },
            )

            AppSwitchRow(
                title = "冻结时保留网络连接",
                subtitle = "Android 15 及以下冻结时会断掉该应用的网络, 打开后跳过",
                checked = ui.keepNetwork,
                onCheckedChange = { v -> persist { it.copy(keepNetwork = v) } },
            )

            AppSwitchRow(
                title = "冻结时保留闹钟",
                subtitle = "默认会移除冻结应用的闹钟; 推送类应用可以打开保留",
                checked = ui.keepAlarms,
                onCheckedChange = { v -> persist { it.copy(keepAlarms = v) } },
            )

            AppSwitchRow(
                title = "允许内存回收",
                subtitle = "关闭后内存回收模块不会回收这个应用的内存",
                checked = ui.allowReclaim,
                onCheckedChange = { v -> persist { it.copy(allowReclaim = v) } },
            )

            AppSwitchRow(
                title = "收到推送时解冻",
                subtitle = "收到 FCM / 厂商推送广播时先解冻这个应用 15 秒处理消息，之后再冻结",
                checked = ui.wakeOnPush,
                onCheckedChange = { v -> persist { it.copy(wakeOnPush = v) } },
            )

            // The whitelist is not part of AppOptionsValue. It bypasses persist and goes through
            // AppOptionsStore.setWhite, so it repeats the corrupted-config guard here.
            AppSwitchRow(
                title = "白名单",
                subtitle = "v1.2.3 起白名单是绝对保护：整个应用（含所有子进程）都不会被自动或手动冻结，也不参与内存回收。",
                checked = whitelisted.value,
                onCheckedChange = { v ->
                    if (configCorrupted.value) {
                        context.toast("配置文件损坏，写入已锁定；请先到内存设置页确认覆盖")
                    } else {
                    // The switch flips at once. If the store neither changed nor saved while
                    // the switch still shows v, it is flipped back. For example, turning it on
                    // for an app that is already whitelisted ends with the switch on and a
                    // "no change" toast.
                    whitelisted.value = v
                    AppOptionsStore.setWhite(packageName, userId, v) { changed, ok ->
                        if (!changed && !ok && whitelisted.value == v) whitelisted.value = !v
                        // If the save succeeded and the whitelist changed, turning it on also
                        // sends a whole-app thaw; turning it off sends nothing.
                        if (!ok) context.toast("保存失败: 请检查 root 权限")
                        else if (!changed) context.toast("白名单没有变化")
                        else if (v) sendAction(RuntimeAction.TYPE_THAW_APP)
                    }
                    }
                },
            )
        }

        // Looked up again on each recomposition, so every poll result updates the status, the row
        // buttons and the whole-app buttons.
        val appState = RuntimeClient.findApp(runtime.value, packageName, userId)
        val packageManager = context.packageManager
        // 声明的进程只随包名变化; 读取失败时只列出主进程.
        val declared = remember(packageName) {
            runCatching { ProcessCatalog.declaredProcesses(packageManager, packageName) }
                .getOrElse { listOf(packageName) }
        }
        // The preference is read directly and used as a remember key. A changed value rebuilds the
        // rows on the next recomposition of this screen.
        val showInactiveProcesses = AppPrefs.showInactiveProcesses
        // Rebuilt only when the app's runtime entry, the declared names or the inactive-process
        // preference change.
        val entries = remember(appState, declared, showInactiveProcesses) {
            buildProcessRows(
                state = appState,
                declared = declared,
                showInactiveProcesses = showInactiveProcesses,
                packageName = packageName,
            )
        }

        // The process mode and the checked names decide which processes automatic freezing
        // targets. The buttons below send manual actions straight to the runtime.
        AppSectionCard(title = "自定义进程冻结") {
            Text(
                text = "自动冻结这个应用时冻结哪些进程. 手动冻结 / 解冻在下面的进程列表里点.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (whitelisted.value) {
                Spacer(Modifier.size(6.dp))
                Text(
                    text = "白名单是绝对保护：整个应用（含所有子进程）都不会被自动或手动冻结，也不参与内存回收。下面的进程规则暂时不生效。",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF4CAF50),
                )
            }
            Spacer(Modifier.size(8.dp))
            // Exactly one chip is selected for a known mode. All three chips are disabled for
            // whitelisted apps, because the rules have no effect then.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilterChip(
                    selected = ui.processMode == AppOptions.PROCESS_MODE_ALL,
                    onClick = { persist { it.copy(processMode = AppOptions.PROCESS_MODE_ALL) } },
                    label = { Text("全部冻结") },
                    enabled = !whitelisted.value,
                )
                FilterChip(
                    selected = ui.processMode == AppOptions.PROCESS_MODE_ONLY,
                    onClick = { persist { it.copy(processMode = AppOptions.PROCESS_MODE_ONLY) } },
                    label = { Text("仅冻结勾选") },
                    enabled = !whitelisted.value,
                )
                FilterChip(
                    selected = ui.processMode == AppOptions.PROCESS_MODE_EXCEPT,
                    onClick = { persist { it.copy(processMode = AppOptions.PROCESS_MODE_EXCEPT) } },
                    label = { Text("排除勾选") },
                    enabled = !whitelisted.value,
                )
            }
            Spacer(Modifier.size(4.dp))
            // Any mode other than ONLY or EXCEPT is described as freezing every process, the same
            // as PROCESS_MODE_ALL.
            Text(
                text = when (ui.processMode) {
                    AppOptions.PROCESS_MODE_ONLY -> "只冻结下面勾选的进程, 其余进程保持运行."
                    AppOptions.PROCESS_MODE_EXCEPT -> "冻结除下面勾选以外的所有进程."
                    else -> "冻结该应用的全部进程."
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (showInactiveProcesses) "进程列表（含未运行）" else "进程列表（仅运行中）",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // Triggers a reload right away instead of waiting for the next poll tick. It also
                // works when the context is not a LifecycleOwner and no polling runs.
                TextButton(onClick = {
                    scope.launch { runtime.value = loadRuntimeState() }
                }) { Text("读取状态") }
            }
            Text(
                text = if (showInactiveProcesses) {
                    "列出应用声明的全部进程; 没运行的进程也能勾选规则, 等它启动后按规则冻结."
                } else {
                    "只显示当前运行的进程. 可以在设置页打开「显示未运行进程」."
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // With no runtime state, only declared processes can be listed, and only if the
            // inactive-process preference is on; every row then has running set to false.
            if (runtime.value == null) {
                Spacer(Modifier.size(4.dp))
                Text(
                    text = "读取不到运行状态 (模块没有在运行), 下面只显示已声明的进程, 无法手动冻结.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.size(6.dp))

            // Empty when nothing is running and inactive processes are hidden, or when there is
            // neither a declared nor a live process.
            if (entries.isEmpty()) {
                Text(
                    text = "没有可显示的进程",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    for (entry in entries) {
                        // Rule selection matches on the process name. A name checked while the
                        // process was not running keeps its check once the process appears.
                        val selected = ui.selected.contains(entry.name)
                        // 白名单应用的进程不能手动冻结; 应用在前台时也不能.
                        val allowFreeze = entry.running && (appState == null || !appState.visible) && !whitelisted.value
                        // A row's freeze button is enabled only when that process is running, the
                        // app is not reported as visible and the app is not whitelisted. A missing
                        // app entry counts as not visible.
                        AppProcessRow(
                            packageName = packageName,
                            entry = entry,
                            selected = selected,
                            allowFreeze = allowFreeze,
                            whitelisted = whitelisted.value,
                            onSelectedChange = { checked ->
                                persist {
                                    // Adding to or removing from the set yields a new set, so the
                                    // copy differs and persist writes it. Re-adding a name that is
                                    // already present gives an equal value and is skipped.
                                    it.copy(
                                        selected = if (checked) it.selected + entry.name else it.selected - entry.name,
                                    )
                                }
                            },
                            onFreeze = {
                                if (entry.running) {
                                    // The start time is taken from the same app snapshot by
                                    // process name, or -1 when no such process is found. The pid
                                    // comes from the row.
                                    sendAction(RuntimeAction.TYPE_FREEZE_PID, entry.pid, startTimeOf(appState, entry.name))
                                }
                            },
                            onThaw = {
                                if (entry.running) {
                                    sendAction(RuntimeAction.TYPE_THAW_PID, entry.pid, startTimeOf(appState, entry.name))
                                }
                            },
                        )
                    }
                }
                // Explains why the per-process freeze buttons are disabled while the app is in the
                // foreground.
                if (appState != null && appState.visible) {
                    Spacer(Modifier.size(4.dp))
                    Text(
                        text = "应用正在前台, 手动冻结已禁用 (避免卡住当前界面).",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Freezing the whole app needs a live app entry, a non-visible app and no
                // whitelist. Thawing only needs the app entry.
                TextButton(
                    onClick = { sendAction(RuntimeAction.TYPE_FREEZE_APP) },
                    enabled = appState != null && !appState.visible && !whitelisted.value,
                ) { Text("冻结整个应用") }
                TextButton(
                    onClick = { sendAction(RuntimeAction.TYPE_THAW_APP) },
                    enabled = appState != null,
                ) { Text("解冻整个应用") }
            }
            if (whitelisted.value) {
                Text(
                    text = "白名单应用不能冻结整个应用: 请用上面的进程规则或单个进程的「冻结」按钮.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Shown under the buttons whether or not any action has been sent.
            Text(
                text = "手动操作会立刻生效, 但系统有 Binder / 广播等唤醒时仍可能自动解冻再重新冻结, 属于正常现象.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    }
}

/**
 * Picks the first matching case, so the order decides the label. A null state reads "not running"
 * when the module answered and "unknown" otherwise. Frozen counts are checked before visible and
 * audio, so a frozen app never shows as foreground. Example: 2 frozen of 2 live gives green
 * "frozen 2/2"; 1 of 3 gives amber "partially frozen 1/3"; 0 frozen with visible set gives the
 * blue foreground label.
 */
@Composable
private fun AppStatusLine(state: AppRuntimeState?, moduleAlive: Boolean) {
    val text: String
    val color: Color
    when {
        state == null -> {
            text = if (moduleAlive) "未运行" else "状态未知"
            color = Color.Gray
        }
        // `>=` rather than `==`, so a frozen count above the live count still reads as fully
        // frozen.
        state.frozenProcesses > 0 && state.frozenProcesses >= state.liveProcesses -> {
            text = "已冻结 (${state.frozenProcesses}/${state.liveProcesses} 进程)"
            color = Color(0xFF4CAF50)
        }
        state.frozenProcesses > 0 -> {
            text = "部分冻结 (${state.frozenProcesses}/${state.liveProcesses} 进程)"
            color = Color(0xFFFFA000)
        }
        state.visible -> {
            text = "前台运行中 (${state.liveProcesses} 进程)"
            color = Color(0xFF2196F3)
        }
        state.audio -> {
            text = "后台播放音频中 (${state.liveProcesses} 进程)"
            color = Color(0xFF9C27B0)
        }
        else -> {
            text = "后台运行中 (${state.liveProcesses} 进程)"
            color = Color(0xFF757575)
        }
    }
    Text(text = text, color = color, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Merges declared names with the names of the live processes. Nameless live processes are dropped,
 * and when two live processes share a name, toMap keeps the last one. Declared names come first in
 * the merged set and duplicates collapse. When inactive processes are hidden, only names that have
 * a live process survive.
 */
private fun buildProcessRows(
    state: AppRuntimeState?,
    declared: List<String>,
    showInactiveProcesses: Boolean,
    packageName: String,
): List<ProcessRowUi> {
    val real = state?.processes.orEmpty().mapNotNull { process -> process.name?.let { it to process } }.toMap()
    val rows = buildList<ProcessRowUi> {
        val names = (declared + real.keys).toCollection(LinkedHashSet())
        for (name in names) {
            val process = real[name]
            if (showInactiveProcesses || process != null) {
                add(
                    ProcessRowUi(
                        name,
                        process?.pid ?: 0,
                        process?.frozen == true,
                        process?.manuallyFrozen == true,
                        process != null,
                    ),
                )
            }
        }
    }
    // Sorted with running rows first, then the main process, then by name; `false < true`, so the
    // row whose name equals the package comes first. Example: `pkg:b` running, `pkg` running and
    // `pkg:a` stopped become `pkg`, `pkg:b`, `pkg:a`.
    return rows.sortedWith(
        compareByDescending<ProcessRowUi> { it.running }
            .then(compareBy { it.name != packageName })
            .thenBy { it.name },
    )
}

/**
 * Returns the start time of the first process with this name, or -1 when there is no app state, no
 * process list or no match.
 */
private fun startTimeOf(appState: AppRuntimeState?, processName: String): Long {
    return appState?.processes?.firstOrNull { it.name == processName }?.startTime ?: -1L
}

/**
 * One process row: a rule checkbox, the name with pid and frozen status, and a freeze or thaw
 * button for running processes.
 */
@Composable
private fun AppProcessRow(
    packageName: String,
    entry: ProcessRowUi,
    selected: Boolean,
    allowFreeze: Boolean,
    whitelisted: Boolean,
    onSelectedChange: (Boolean) -> Unit,
    onFreeze: () -> Unit,
    onThaw: () -> Unit,
) {
    // A blank name shows a placeholder. The main process shows a fixed main-process label instead
    // of its name.
    val displayName = entry.name.ifBlank { "(未知进程)" }
    val isMain = entry.name == packageName
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 白名单强保护: 进程规则不生效, 这里直接把勾选禁用掉
        Checkbox(
            checked = selected,
            onCheckedChange = onSelectedChange,
            enabled = !whitelisted,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = if (isMain) "主进程" else displayName,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Example: a running process with pid 1234 that was frozen by hand reads "pid 1234 ·
            // frozen (manual)". A process that is not running shows only the not-running text.
            val infoText = buildString {
                if (entry.running) {
                    append("pid ")
                    append(entry.pid)
                    if (entry.frozen) append(if (entry.manuallyFrozen) " · 已冻结(手动)" else " · 已冻结")
                } else {
                    append("未运行")
                }
            }
            // Frozen rows use green; all other rows use onSurfaceVariant.
            val infoColor = when {
                entry.frozen -> Color(0xFF4CAF50)
                !entry.running -> MaterialTheme.colorScheme.onSurfaceVariant
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            Text(
                text = infoText,
                style = MaterialTheme.typography.labelSmall,
                color = infoColor,
            )
            if (whitelisted) {
                Text(
                    text = "白名单应用：整个应用（含子进程）都不会被冻结",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // 只有运行中的进程显示按钮: 已冻结显示解冻, 否则显示冻结.
        if (entry.running) {
            // Thaw is never disabled, even for whitelisted or foreground apps. Freeze follows the
            // allowFreeze computed by the caller.
            if (entry.frozen) {
                TextButton(onClick = onThaw, enabled = true) { Text("解冻") }
            } else {
                TextButton(onClick = onFreeze, enabled = allowFreeze) { Text("冻结") }
            }
        }
    }
}

/**
 * Wraps one settings section in a full-width card: a bold title, an 8dp-padded divider, then the
 * caller's content in the same padded column.
 */
@Composable
private fun AppSectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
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

/**
 * The text column takes all width left over by the switch through weight(1f). The switch sits 8dp
 * after it and is enabled unless the caller passes false.
 */
@Composable
private fun AppSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.bodyLarge)
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.width(8.dp))
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}
