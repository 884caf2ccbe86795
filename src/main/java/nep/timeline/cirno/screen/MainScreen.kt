/*
 * Main screen of the companion app: a three-tab shell (app list, settings, about) with an in-place
 * per-app detail page, an update checker and a two-second poll of the module's runtime state.
 * MainScreen holds the selected tab, the detail target, the installed-app list, the scroll
 * position and the update status, and hands slices of them to AppsTab, AppDetail and AboutTab.
 * Setting detail hides the bottom bar and replaces the tab content. A predictive back gesture
 * shrinks that page through backProgress and clears detail when it is committed. AppsTab sorts
 * apps by label or background-first and turns each runtime entry into a status line through
 * appStatus.
 */
package nep.timeline.cirno.screen

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.BackEventCompat
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nep.timeline.cirno.ApplicationActivity
import nep.timeline.cirno.BuildConfig
import nep.timeline.cirno.R
import nep.timeline.cirno.client.AppPrefs
import nep.timeline.cirno.client.RuntimeClient
import nep.timeline.cirno.client.UpdateChecker
import nep.timeline.cirno.runtime.AppRuntimeState
import nep.timeline.cirno.runtime.RuntimeState
import nep.timeline.cirno.ui.AppBackground
import nep.timeline.cirno.ui.CirnoTheme

// 自动检查更新最多每 24 小时一次。
private const val UPDATE_CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L

// uid = userId * 100000 + appId
private const val PER_USER_RANGE = 100_000

/**
 * Entry order fixes each tab's ordinal and its position in entries, so reordering changes both.
 */
enum class MainTab(val label: String, val icon: ImageVector) {
    /**
     * MainScreen starts on APPS explicitly. Being the first entry makes it the leftmost item of
     * the bottom bar, and label is shown as it stands under the icon.
     */
    APPS("软件列表", Icons.AutoMirrored.Filled.List),
    SETTINGS("设置", Icons.Default.Settings),
    ABOUT("关于", Icons.Default.Info),
}

/**
 * Data-class equality includes userId, so the same packageName under two users stays distinct.
 */
private data class AppDetailTarget(
    val appName: String,
    val packageName: String,
    val userId: Int,
)

/**
 * Lets PredictiveBackHandler's progress flow write straight into MainScreen's backProgress state,
 * which AppDetail reads to shrink the page while the gesture runs.
 */
private class MainScreenBackProgressCollector(
    private val backProgress: MutableFloatState,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        // Clamped so the stored progress always stays within 0..1, whatever the event reports.
        backProgress.floatValue = value.progress.coerceIn(0f, 1f)
    }
}

@Composable
fun MainScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only tab uses rememberSaveable, so only it survives activity recreation. detail, installed
    // and the update state use plain remember, so recreation closes an open detail page and
    // reloads the app list.
    var tab by rememberSaveable { mutableStateOf(MainTab.APPS) }
    var detail by remember { mutableStateOf<AppDetailTarget?>(null) }
    // The value is 0 when no gesture is running and rises to 1 at full pull. The back handler
    // writes it and AppDetail reads it for scaling.
    val backProgress = remember { mutableFloatStateOf(0f) }
    // 应用列表和滚动位置放在这里, 切换标签或打开详情后不用重新读取.
    var installed by remember { mutableStateOf<Pair<List<ApplicationInfo>, Map<String, String>>?>(null) }
    val listState = rememberLazyListState()
    // True while a check coroutine is running. checkUpdate refuses to start another, and AboutTab
    // disables its button and shows the progress text.
    var checking by remember { mutableStateOf(false) }
    var updateResult by remember { mutableStateOf<UpdateChecker.Result?>(null) }
    var updateDialog by remember { mutableStateOf<UpdateChecker.UpdateInfo?>(null) }

    // Runs one update check on the composition's scope. The network call moves to Dispatchers.IO,
    // and the state writes happen back on the launching context. AppPrefs.markUpdateChecked is
    // called whatever the outcome, including a null result from a check that threw.
    fun checkUpdate() {
        if (checking) return
        checking = true
        scope.launch {
            // checkForUpdate turns any exception into null. A check that threw therefore leaves
            // updateResult null, and AboutTab falls back to its auto-check text rather than a
            // failure message.
            val result = withContext(Dispatchers.IO) { checkForUpdate() }
            AppPrefs.markUpdateChecked()
            updateResult = result
            // Only an Available result opens the dialog; UpToDate and Failed only change the About
            // tab's status line.
            if (result is UpdateChecker.Result.Available) updateDialog = result.info
            checking = false
        }
    }

    // Loads the installed apps off the main thread, once each time MainScreen enters composition.
    // Until it finishes, installed is null and AppsTab shows its loading text.
    LaunchedEffect(Unit) {
        installed = withContext(Dispatchers.IO) { loadInstalledApps(context) }
    }
    // The auto check runs only when it is enabled and at least UPDATE_CHECK_INTERVAL_MS
    // (86,400,000 ms) have passed since the last recorded check: a check 23 hours ago is skipped,
    // one 25 hours ago runs. It goes through checkUpdate, so it shares the in-flight guard with
    // the manual button.
    LaunchedEffect(Unit) {
        if (AppPrefs.autoCheckUpdate &&
            System.currentTimeMillis() - AppPrefs.lastUpdateCheckAt() >= UPDATE_CHECK_INTERVAL_MS
        ) {
            checkUpdate()
        }
    }

    // 预测性返回: 手势进行中缩小详情页, 完成后回到列表, 取消时复原.
    PredictiveBackHandler(enabled = detail != null) { progress ->
        try {
            // collect returns only when the gesture is committed, and detail is cleared then. A
            // cancelled gesture makes collect throw CancellationException, which skips the clear
            // and leaves the detail page open.
            progress.collect(MainScreenBackProgressCollector(backProgress))
            detail = null
        } finally {
            // Reset in finally, so both a committed and a cancelled gesture leave the next detail
            // page at full size.
            backProgress.floatValue = 0f
        }
    }

    CirnoTheme {
        AppBackground {
            Scaffold(
                bottomBar = {
                    // 打开应用详情时隐藏底栏.
                    if (detail == null) {
                        NavigationBar {
                            // Bar items follow MainTab.entries order. Tapping one only changes
                            // tab, and the bar exists only while detail is null.
                            MainTab.entries.forEach { item ->
                                NavigationBarItem(
                                    selected = tab == item,
                                    onClick = { tab = item },
                                    icon = { Icon(item.icon, contentDescription = null) },
                                    label = { Text(item.label) },
                                )
                            }
                        }
                    }
                },
            ) { padding ->
                Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                    // Copied to a local val because a delegated var cannot be smart-cast to
                    // non-null.
                    val target = detail
                    if (target != null) {
                        // backProgress.floatValue is read here during composition, so every
                        // progress event recomposes AppDetail with the new scale input. onBack
                        // clears detail the same way a committed back gesture does.
                        AppDetail(target = target, backProgress = backProgress.floatValue, onBack = { detail = null })
                    } else when (tab) {
                        // Tap and long press both derive userId as uid / PER_USER_RANGE and take
                        // the label from the preloaded map, falling back to the package name. For
                        // example, uid 1010123 gives userId 10 and uid 10123 gives userId 0. A tap
                        // opens the in-place detail page; a long press starts ApplicationActivity
                        // with the extras ApplicationScreen reads.
                        MainTab.APPS -> AppsTab(
                            installed = installed,
                            listState = listState,
                            onOpenApp = { app ->
                                detail = AppDetailTarget(
                                    appName = installed?.second?.get(app.packageName) ?: app.packageName,
                                    packageName = app.packageName,
                                    userId = app.uid / PER_USER_RANGE,
                                )
                            },
                            onLongPressApp = { app ->
                                // 长按在单独的页面里打开应用设置.
                                context.startActivity(
                                    Intent(context, ApplicationActivity::class.java)
                                        .putExtra("packageName", app.packageName)
                                        .putExtra("userId", app.uid / PER_USER_RANGE)
                                        .putExtra("appName", installed?.second?.get(app.packageName) ?: app.packageName),
                                )
                            },
                        )
                        MainTab.SETTINGS -> SettingsTab()
                        // onShowUpdate sets updateDialog from the stored result's info, reopening
                        // the dialog after the user dismissed it.
                        MainTab.ABOUT -> AboutTab(
                            checking = checking,
                            result = updateResult,
                            onCheck = { checkUpdate() },
                            onShowUpdate = { updateDialog = it },
                        )
                    }
                }
            }
            // Drawn after the Scaffold, so the dialog appears over any tab or the detail page.
            // onDismiss clears updateDialog but keeps updateResult, so the About tab still offers
            // the view button.
            updateDialog?.let { info ->
                UpdateDialog(info = info, onDismiss = { updateDialog = null })
            }
        }
    }
}

/**
 * In-place detail page: a header row with its own back button above AppSettingsContent for the
 * target's package and user.
 */
@Composable
private fun AppDetail(target: AppDetailTarget, backProgress: Float, onBack: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // The scale shrinks linearly to 90%: progress 0 gives 1.0, 0.5 gives 0.95 and 1
                // gives 0.9. graphicsLayer scales the drawing around the centre without changing
                // the layout size.
                val scale = 1f - 0.1f * backProgress
                scaleX = scale
                scaleY = scale
            },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
            Text(text = "应用设置", style = MaterialTheme.typography.titleLarge)
        }
        // weight(1f) gives the settings content all the height left under the header row.
        AppSettingsContent(
            appName = target.appName,
            packageName = target.packageName,
            userId = target.userId,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun AppsTab(
    installed: Pair<List<ApplicationInfo>, Map<String, String>>?,
    listState: LazyListState,
    onOpenApp: (ApplicationInfo) -> Unit,
    onLongPressApp: (ApplicationInfo) -> Unit,
) {
    val packageManager = LocalContext.current.packageManager
    // Runtime state lives in AppsTab, not MainScreen, so polling happens only while this tab is
    // shown. Leaving the tab cancels the poll, and coming back starts again from an empty
    // RuntimeState.
    val runtimeState = remember { mutableStateOf(RuntimeState()) }
    // pollRuntimeState loops until it is cancelled, so this effect runs for as long as AppsTab is
    // composed.
    LaunchedEffect(Unit) { pollRuntimeState(runtimeState) }
    val runtime = runtimeState.value
    // This return comes after the poll is launched, so runtime data is already being fetched while
    // the app list loads.
    if (installed == null) {
        Text(text = "正在读取应用列表…", modifier = Modifier.padding(16.dp))
        return
    }
    val (apps, labels) = installed
    // Read on every composition and used as a key below, so a changed sort setting re-sorts the
    // next time AppsTab recomposes.
    val sortBackgroundFirst = AppPrefs.sortBackgroundFirst
    // True only when the first item sits fully at the top (index 0 and offset 0). derivedStateOf
    // means scrolling invalidates readers only when this boolean flips.
    val atTop by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 } }
    // The list is re-sorted whenever the app list, labels, runtime snapshot or sort setting
    // changes. With background-first sorting, the order can therefore shift on any poll that
    // delivers a new runtime value.
    val items = remember(apps, labels, runtime, sortBackgroundFirst) {
        // 重新排序时列表会跟住原来的首项; 停在顶部时留在顶部.
        if (atTop) listState.requestScrollToItem(0)
        // Orders by label, ignoring case, using the preloaded label or the package name when none
        // was loaded.
        val byLabel = compareBy<ApplicationInfo, String>(String.CASE_INSENSITIVE_ORDER) {
            labels[it.packageName] ?: it.packageName
        }
        if (sortBackgroundFirst) {
            // 后台优先: 有进程在跑但不在前台的应用排在前面.
            val background = runtime.apps.orEmpty()
                .filter { it.liveProcesses > 0 && !it.visible }
                .map { it.packageName to it.userId }
                .toSet()
            // compareByDescending on a Boolean puts true first, so apps in the background set lead
            // and label order breaks ties within each group. For example, a background app
            // labelled Zebra sorts before a foreground app labelled Alpha. Matching uses package
            // and userId together, so the same package under another user is judged separately.
            apps.sortedWith(
                compareByDescending<ApplicationInfo> { (it.packageName to it.uid / PER_USER_RANGE) in background }
                    .then(byLabel),
            )
        } else {
            apps.sortedWith(byLabel)
        }
    }
    Column {
        // An updatedAtMs of 0 or less means no state was read, since fetchRuntimeState returns an
        // empty RuntimeState then. The note below says so and appends RuntimeClient.lastError when
        // it is not null.
        if (runtime.updatedAtMs <= 0) {
            Text(
                text = "读取不到运行状态 (模块没有在运行)" + (RuntimeClient.lastError?.let { ": $it" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // Keys come from the package name through AppsTabKeyLambda, so LazyColumn can keep its
            // scroll anchor across re-sorts. The content type is always null, so every row is one
            // type.
            items(
                count = items.size,
                key = AppsTabKeyLambda({ (it as ApplicationInfo).packageName }, items),
                contentType = AppsTabContentTypeLambda(AppsTabNoContentType, items),
            ) { index ->
                AppsTabItem(items, index, packageManager, runtime, onOpenApp, onLongPressApp)
            }
        }
    }
}

@Composable
internal fun LazyItemScope.AppsTabItem(
    items: List<ApplicationInfo>,
    index: Int,
    packageManager: PackageManager,
    runtime: RuntimeState,
    onOpenApp: (ApplicationInfo) -> Unit,
    onLongPressApp: (ApplicationInfo) -> Unit,
) {
    // Throws IndexOutOfBoundsException unless index is within items; the click and long-press
    // callbacks both receive this same entry.
    val appInfo = items[index]
    AppItem(
        appInfo = appInfo,
        packageManager = packageManager,
        runtime = runtime,
        onClick = { onOpenApp(appInfo) },
        onLongPress = { onLongPressApp(appInfo) },
    )
}

/**
 * Adapts a per-item key function to the index-based key parameter of LazyColumn's items. It must
 * be built with the same list whose size is passed as count.
 */
internal class AppsTabKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Turns a list index into that item's key; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * The same index adapter for contentType. In AppsTab it wraps AppsTabNoContentType, so it returns
 * null for every index.
 */
internal class AppsTabContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Turns a list index into that item's content type; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Ignores its argument and always returns null, whatever is passed.
 */
internal object AppsTabNoContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun AppItem(
    appInfo: ApplicationInfo,
    packageManager: PackageManager,
    runtime: RuntimeState,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
) {
    // Remembered per package name, so the label loads once per row; a failing loadLabel falls back
    // to the package name.
    val label = remember(appInfo.packageName) {
        runCatching { appInfo.loadLabel(packageManager).toString() }.getOrElse { appInfo.packageName }
    }
    val icon = remember(appInfo.packageName) {
        // The icon drawable is rasterised once to a 96×96-pixel bitmap. Any failure yields null,
        // and the 40.dp Spacer below keeps the text column aligned.
        runCatching { appInfo.loadIcon(packageManager).toBitmap(96, 96).asImageBitmap() }.getOrNull()
    }
    val userId = appInfo.uid / PER_USER_RANGE
    // moduleAlive separates two cases: no entry for the app while the module reports state ("未运行",
    // not running), and no state at all ("状态未知", unknown).
    val (status, statusColor) = appStatus(
        RuntimeClient.findApp(runtime, appInfo.packageName, userId),
        moduleAlive = runtime.updatedAtMs > 0,
    )
    // combinedClickable sends a tap to onClick (the detail page) and a long press to onLongPress
    // (the separate activity).
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .combinedClickable(onClick = onClick, onLongClick = onLongPress),
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                Image(icon, contentDescription = null, modifier = Modifier.size(40.dp))
            } else {
                Spacer(Modifier.size(40.dp))
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // For example, userId 10 with com.example.app shows as 10#com.example.app.
                Text(
                    // userId 0 不显示前缀
                    text = if (userId != 0) "$userId#${appInfo.packageName}" else appInfo.packageName,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(text = status, style = MaterialTheme.typography.labelMedium, color = statusColor)
            }
        }
    }
}

// 与应用详情页的状态行一致.
private fun appStatus(state: AppRuntimeState?, moduleAlive: Boolean): Pair<String, Color> = when {
    // With no entry for this package and user, the app counts as not running when the module is
    // alive and as unknown otherwise; both cases are grey.
    state == null -> (if (moduleAlive) "未运行" else "状态未知") to Color.Gray
    // An app counts as fully frozen when at least one process is frozen and the frozen count
    // reaches the live count: 3/3 and 4/3 are frozen, while 1/3 falls to partial below. The frozen
    // checks come first, so a visible or audio-playing app with frozen processes still shows as
    // frozen.
    state.frozenProcesses > 0 && state.frozenProcesses >= state.liveProcesses ->
        "已冻结 (${state.frozenProcesses}/${state.liveProcesses} 进程)" to Color(0xFF4CAF50)
    state.frozenProcesses > 0 ->
        "部分冻结 (${state.frozenProcesses}/${state.liveProcesses} 进程)" to Color(0xFFFFA000)
    // Among unfrozen apps, visible wins over audio, so a foreground app playing audio shows as
    // foreground.
    state.visible -> "前台运行中 (${state.liveProcesses} 进程)" to Color(0xFF2196F3)
    state.audio -> "后台播放音频中 (${state.liveProcesses} 进程)" to Color(0xFF9C27B0)
    else -> "后台运行中 (${state.liveProcesses} 进程)" to Color(0xFF757575)
}

@Composable
private fun AboutTab(
    checking: Boolean,
    result: UpdateChecker.Result?,
    onCheck: () -> Unit,
    onShowUpdate: (UpdateChecker.UpdateInfo) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.ic_logo_art),
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                )
                Spacer(Modifier.width(16.dp))
                Column {
                    Text(
                        text = stringResource(R.string.app_name),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The version name and code are fixed at build time through BuildConfig.
                    Text(
                        text = "版本 ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = stringResource(R.string.app_description) + " · " + stringResource(R.string.app_author),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "检查更新",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                // Checking wins over any earlier result, so a re-check shows the progress text
                // instead of the old outcome. With no result, the line reflects the auto-check
                // setting.
                Text(
                    text = when {
                        checking -> "正在检查更新…"
                        result is UpdateChecker.Result.Available -> "发现新版本 ${result.info.version}"
                        result is UpdateChecker.Result.UpToDate -> "已是最新版本 (最新 ${result.remoteVersion})"
                        result is UpdateChecker.Result.Failed -> "检查更新失败: ${result.message}"
                        else -> if (AppPrefs.autoCheckUpdate) "启动时自动检查更新" else "自动检查更新已关闭"
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Disabled while checking, matching the guard inside checkUpdate.
                    TextButton(onClick = onCheck, enabled = !checking) { Text("立即检查") }
                    // The view button appears only for an Available result and reopens the dialog
                    // with its info.
                    if (result is UpdateChecker.Result.Available) {
                        TextButton(onClick = { onShowUpdate(result.info) }) { Text("查看更新") }
                    }
                }
            }
        }

        // Both cards take stored lambdas as content, so the same instances are passed on every
        // recomposition.
        Card(modifier = Modifier.fillMaxWidth(), content = acknowledgementsCard())
        Card(modifier = Modifier.fillMaxWidth(), content = compatibilityCard())
    }
}

@Composable
private fun UpdateDialog(info: UpdateChecker.UpdateInfo, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Confirm opens the first non-null of releaseUrl, apkUrl and zipUrl with ACTION_VIEW and then
    // dismisses; with all three null it only dismisses. Tapping outside the dialog or the later
    // button also dismisses it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("发现新版本 ${info.version}") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text("当前版本 ${BuildConfig.VERSION_NAME}")
                // The changelog block, with its 8.dp gap, appears only when changelog is not null.
                info.changelog?.let {
                    Spacer(Modifier.size(8.dp))
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    (info.releaseUrl ?: info.apkUrl ?: info.zipUrl)?.let { url ->
                        // 没有浏览器时忽略.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    }
                    onDismiss()
                },
                content = downloadLambda,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = laterLambda) },
    )
}

/*
 * Keeps an update prompt's two button labels, download and later, as shared RowScope lambdas for
 * button content.
 */
internal val downloadLambda: @Composable RowScope.() -> Unit = {
    Text("去下载")
}

internal val laterLambda: @Composable RowScope.() -> Unit = {
    Text("稍后")
}

/**
 * Returns the one stored lambda, so every call gets the same instance instead of building a new
 * composable.
 */
internal fun acknowledgementsCard(): @Composable (ColumnScope.() -> Unit) = acknowledgementsCardContent

/**
 * Acknowledgements card. The 16.dp padding keeps its text clear of the card edges.
 */
internal val acknowledgementsCardContent: @Composable (ColumnScope.() -> Unit) = {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = "开源与致谢",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
        // Vertical padding puts 8.dp above and below the divider, the same gap the Spacers use.
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Text(
            text = "基于 Sample-Group / Sample-Dev 的 Cirno 二次修改，遵循 GPL-3.0。\n" +
                "界面使用 Jetpack Compose + Material 3；毛玻璃使用 Haze；在线图库示例来自 Lorem Picsum。",
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.size(8.dp))
        // The muted colour marks this privacy note as secondary to the credits above.
        Text(
            text = "应用不上传任何使用数据；背景图片只保存在本机。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Like acknowledgementsCard, this returns the single stored lambda, here for the compatibility
 * card.
 */
internal fun compatibilityCard(): @Composable (ColumnScope.() -> Unit) = compatibilityCardContent

/**
 * Compatibility card. Each section puts its heading and body in one Text, split by "\n".
 */
internal val compatibilityCardContent: @Composable (ColumnScope.() -> Unit) = {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = "兼容性说明",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Text(
            text = "小米 / Redmi / POCO\n" +
                "MIUI / HyperOS 自带的 millet（Greeze）冻结服务可能和本模块互相抢进程，" +
                "表现为反复冻结 / 解冻和功耗升高。v1.3.1 起刷入时会自动检测并禁用，" +
                "也可以在「设置 → 小米 millet 兼容」里一键禁用 / 恢复，恢复会按安装时备份还原。",
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.size(8.dp))
        // This says the whitelist overrides the freeze switch, so keep it in step with the
        // whitelist section.
        Text(
            text = "Google 服务\n" +
                "GMS / GSF / Play 商店默认受保护，避免切断 FCM 推送。" +
                "不使用谷歌推送时，可在应用详情里打开「允许冻结 Google 服务」；" +
                "如果同时加入了白名单，白名单优先。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.size(8.dp))
        Text(
            text = "白名单\n" +
                "白名单是绝对保护：整个应用（包括所有子进程）不会被自动或手动冻结，也不参与内存回收。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Any exception from the check becomes null, so callers see no result.
 */
internal suspend fun checkForUpdate(): UpdateChecker.Result? = runCatching {
    UpdateChecker.check()
}.getOrNull()

// Reloads the runtime state off the main thread every two seconds.
internal suspend fun pollRuntimeState(
    runtimeState: MutableState<RuntimeState>,
) {
    // Never returns normally; it loops until the calling coroutine is cancelled, which delay or
    // withContext will observe.
    while (true) {
        // The fetch runs on Dispatchers.IO and the result is written back on the caller's context.
        // A missing state arrives as an empty RuntimeState with updatedAtMs 0.
        runtimeState.value = withContext(Dispatchers.IO) { fetchRuntimeState() }
        // The two-second wait starts after each fetch finishes, so the real period is the fetch
        // time plus 2000 ms.
        delay(2000L)
    }
}

// 读不到 (模块没在运行、状态过期) 时给空状态, updatedAtMs 为 0.
private fun fetchRuntimeState(): RuntimeState = RuntimeClient.loadState() ?: RuntimeState()

/**
 * Returns the apps plus a package-name-to-label map; a repeated package name keeps its last label.
 */
internal suspend fun loadInstalledApps(context: Context): Pair<List<ApplicationInfo>, Map<String, String>> {
    // Although marked suspend, this function has no suspension point; MainScreen's
    // withContext(Dispatchers.IO) is what keeps the package queries off the main thread.
    val apps = getInstalledApps(context)
    // Labels are loaded here once for all apps, so sorting and the detail title use a precomputed
    // map instead of calling loadLabel per comparison.
    val packageManager = context.packageManager
    // Falls back to the package name when the label cannot be loaded
    val labels = apps.associate { app ->
        app.packageName to runCatching { app.loadLabel(packageManager).toString() }
            .getOrElse { app.packageName }
    }
    return apps to labels
}

// 当前用户的全部已安装应用 (含系统应用, 例如 GMS).
private fun getInstalledApps(context: Context): List<ApplicationInfo> =
    context.packageManager.getInstalledApplications(0)
