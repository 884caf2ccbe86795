/*
 * Runs a loop on the runtime handler that, every two seconds, reloads config, carries out manual
 * freeze and thaw requests read from the actions file, reconciles each app's freeze state and
 * publishes a snapshot of live processes to the state file. Static fields link these steps. The
 * last executed seq and the last action message and time feed into the snapshot, so the result of
 * a manual action is visible there. The last written JSON is kept as a signature. start seeds the
 * seq baseline from any leftover actions file before the first tick. Snapshots go through a temp
 * file and a rename, and are written only when content changed, a heartbeat is due or an action
 * ran.
 */
package nep.timeline.cirno.runtime;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import nep.timeline.cirno.CommonConstants;
import nep.timeline.cirno.configs.ConfigManager;
import nep.timeline.cirno.configs.checkers.AppConfigs;
import nep.timeline.cirno.configs.settings.AppOptions;
import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.entity.AppState;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.services.AppService;
import nep.timeline.cirno.services.FreezerService;
import nep.timeline.cirno.threads.Handlers;
import nep.timeline.cirno.utils.ProcessStat;
import nep.timeline.cirno.utils.RWUtils;
import nep.timeline.cirno.virtuals.ProcessRecord;

public final class RuntimeStateService {
    private static final int LOOP_INTERVAL_MS = 2_000;
    /**
     * Even unchanged state is rewritten once this much elapsed realtime has passed, so updatedAtMs
     * in the file advances at least every 10 seconds.
     */
    private static final long HEARTBEAT_MS = 10_000L;
    /**
     * Guards start so that only the first call seeds the baseline and posts the loop.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);

    /**
     * JSON of the last successfully written state with updatedAtMs zeroed. It is null until the
     * first write, so the first tick always counts as changed.
     */
    private static String lastSignature;
    private static long lastWriteElapsedMs;
    /**
     * Highest action seq already consumed. An actions file runs only when its seq is greater than
     * this, and the value is reset to 0 when a file's seq is invalid.
     */
    private static long lastExecutedSeq;
    private static long lastActionAtMs;
    private static String lastActionMessage = "";
    /**
     * One-shot flags that keep a failure streak from flooding the log. Each is cleared again after
     * a success.
     */
    private static boolean writeFailedLogged;
    private static boolean actionsReadFailedLogged;
    // seq 合法性上限：当前墙钟时间 + 3660 天（约 10 年）
    private static final long MAX_ACTION_SEQ_FUTURE_MS = 316_224_000_000L;

    private RuntimeStateService() {
    }

    public static void start() {
        // compareAndSet lets exactly one caller proceed even if start is called concurrently.
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        // 启动基线：若发现上次运行残留的 RuntimeActions.json, 视其 seq 为已消费,
        // 防止守护进程重启后回放旧的手动操作。
        initializeActionBaseline();
        Log.i("运行时状态服务已启动 (冻结状态显示 / 手动进程冻结通道)");
        Handlers.runtime.post(RuntimeStateService::loop);
    }

    /**
     * Applies the same boot and seq validation as processPendingActions but never executes
     * anything; it only raises lastExecutedSeq. Example: a leftover file with seq 5000 sets
     * lastExecutedSeq to 5000, so the first tick sees 5000 <= 5000 and skips it.
     */
    private static void initializeActionBaseline() {
        File actionsFile = new File(RuntimeFiles.ACTIONS_FILE);
        if (!actionsFile.exists()) {
            return;
        }
        String json = readActionsFile(actionsFile);
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        RuntimeActions actions;
        try {
            actions = RuntimeFiles.gson().fromJson(json, RuntimeActions.class);
        } catch (RuntimeException ignored) {
            return;
        }
        if (actions == null) {
            return;
        }
        if (Math.abs(actions.bootTimeMs - RuntimeFiles.bootTimeMs()) > RuntimeFiles.BOOT_TIME_TOLERANCE_MS) {
            // 旧 boot 残留的 actions: 不消费，直接删 (与 processPendingActions 行为对齐)
            actionsFile.delete();
            return;
        }
        // seq 非法（非正数 / 未来时间) -> 跳过回放，直接删除残留文件
        if (!isSeqValid(actions.seq)) {
            actionsFile.delete();
            return;
        }
        // Only raises the baseline and never lowers it.
        if (actions.seq > lastExecutedSeq) {
            lastExecutedSeq = actions.seq;
        }
    }

    /**
     * 校验 seq 合法性：必须为正数，且不能大于当前墙钟时间约 10 年之后。
     */
    private static boolean isSeqValid(long seq) {
        // The upper bound moves with the wall clock. A seq of 0 or below is always rejected.
        return seq > 0
                && seq <= System.currentTimeMillis() + MAX_ACTION_SEQ_FUTURE_MS;
    }

    /**
     * Catching Throwable keeps one failing tick from ending the loop. The repost comes after tick,
     * so the interval is measured from the end of a tick and ticks never overlap on this handler.
     */
    private static void loop() {
        try {
            tick();
        } catch (Throwable e) {
            Log.e("运行时状态服务异常", e);
        }
        Handlers.runtime.postDelayed(RuntimeStateService::loop, LOOP_INTERVAL_MS);
    }

    private static void tick() {
        // Reloading first means the option checks inside manual actions use the current config.
        ConfigManager.manager.reloadIfChanged();
        // Actions run before reconcile and buildState, so this tick's snapshot already shows their
        // effect.
        boolean actionsProcessed = processPendingActions();
        reconcileFreezeStates();
        RuntimeState state = buildState();
        long nowElapsed = SystemClock.elapsedRealtime();
        // 计算签名时清零时间戳, 否则签名每次都会因时间戳变化
        state.updatedAtMs = 0L;
        String json = RuntimeFiles.gson().toJson(state);
        boolean changed = !json.equals(lastSignature);
        // elapsedRealtime is monotonic, so wall-clock changes cannot trigger or suppress a
        // heartbeat.
        boolean heartbeatDue = nowElapsed - lastWriteElapsedMs >= HEARTBEAT_MS;
        // 消费了手动操作时即使状态未变也立即写入一份新的 RuntimeState, 以反馈操作结果
        if (!changed && !heartbeatDue && !actionsProcessed) {
            return;
        }
        // The file gets the real timestamp, while lastSignature keeps the zeroed JSON from the
        // comparison above.
        state.updatedAtMs = System.currentTimeMillis();
        if (writeState(state)) {
            // On failure neither lastSignature nor lastWriteElapsedMs moves, so the next tick
            // still sees the change or due heartbeat and retries.
            lastSignature = json;
            lastWriteElapsedMs = nowElapsed;
            if (writeFailedLogged) {
                writeFailedLogged = false;
            }
            return;
        }
        if (!writeFailedLogged) {
            writeFailedLogged = true;
            Log.w("写入运行时状态失败, 界面可能无法显示冻结状态: /data/misc/CirnoRecycle/RuntimeState.json");
        }
    }

    /**
     * 每轮对齐所有应用的冻结状态，保证 UI 与真实状态不长时间偏离。
     */
    private static void reconcileFreezeStates() {
        // Each app is reconciled in its own try block, so one exception does not skip the
        // remaining apps.
        List<AppRecord> apps = AppService.getAll();
        if (apps == null) return;
        for (AppRecord app : apps) {
            if (app == null) continue;
            try {
                FreezerService.reconcile(app);
            } catch (Throwable e) {
                Log.w("对齐冻结状态失败: " + e);
            }
        }
    }

    /**
     * Global fields come from the static action state. Apps without a package name, or without any
     * live process, are left out of the list.
     */
    private static RuntimeState buildState() {
        RuntimeState state = new RuntimeState();
        state.version = 1;
        state.bootTimeMs = RuntimeFiles.bootTimeMs();
        state.lastActionSeq = lastExecutedSeq;
        state.lastActionMessage = lastActionMessage;
        state.lastActionAtMs = lastActionAtMs;

        List<AppRecord> apps = AppService.getAll();
        if (apps == null) {
            return state;
        }
        for (AppRecord app : apps) {
            if (app == null || app.getPackageName() == null) {
                continue;
            }
            try {
                AppRuntimeState appState = buildAppState(app);
                if (appState != null) {
                    state.apps.add(appState);
                }
            } catch (Throwable e) {
                Log.w("生成应用运行状态失败: " + e);
            }
        }
        // Sorting by package and then userId keeps the JSON order independent of the order
        // AppService returns, so the signature compares equal when content is equal.
        state.apps.sort((a, b) -> {
            int cmp = a.packageName.compareTo(b.packageName);
            return cmp != 0 ? cmp : Integer.compare(a.userId, b.userId);
        });
        return state;
    }

    /**
     * Returns null when the app has no process that is non-null and not dead. Example: three
     * records, one dead, one frozen and one running give liveProcesses 2 and frozenProcesses 1.
     * The app-level frozen flag is read from the record, not derived from these counts.
     */
    private static AppRuntimeState buildAppState(AppRecord app) {
        List<ProcessRuntimeState> processes = new ArrayList<>();
        int liveProcesses = 0;
        int frozenProcesses = 0;

        for (ProcessRecord process : app.getProcessRecords()) {
            if (process == null || process.isDeathProcess()) {
                continue;
            }
            ProcessRuntimeState processState = new ProcessRuntimeState();
            processState.pid = process.getPid();
            processState.name = process.getProcessName();
            processState.frozen = process.isFrozen();
            processState.manuallyFrozen = process.isManuallyFrozen();
            processState.startTime = process.getStartTime();
            processes.add(processState);
            liveProcesses++;
            if (processState.frozen) {
                frozenProcesses++;
            }
        }
        if (liveProcesses == 0) {
            return null;
        }

        AppRuntimeState state = new AppRuntimeState();
        state.packageName = app.getPackageName();
        state.userId = app.getUserId();
        state.uid = app.getUid();
        state.frozen = app.isFrozen();
        state.liveProcesses = liveProcesses;
        state.frozenProcesses = frozenProcesses;
        state.processes = processes;

        AppState appState = app.getAppState();
        // Without an AppState the visibility, audio, location, recording and VPN flags keep their
        // defaults.
        if (appState != null) {
            state.visible = appState.isVisible();
            state.audio = appState.isAudio();
            state.location = appState.isLocation();
            state.recording = appState.isRecording();
            state.vpn = appState.isVpn();
        }
        return state;
    }

    /**
     * Writes to a temp file and renames it over the target, so a plain rename never leaves a
     * half-written state file. In the delete-then-rename fallback the file is briefly absent.
     * Returns false on any failure, including when the directory cannot be created.
     */
    private static boolean writeState(RuntimeState state) {
        File stateFile = new File(RuntimeFiles.STATE_FILE);
        File parent = stateFile.getParentFile();
        try {
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            String json = RuntimeFiles.gson().toJson(state);
            // The temp file sits in the same directory as the target, so the rename stays on one
            // filesystem.
            File tmp = new File(parent, "RuntimeState.json.tmp");
            RWUtils.writeStringToFile(tmp, json);
            if (tmp.renameTo(stateFile)) {
                return true;
            }
            // rename 失败回退: 删除旧文件再 rename
            if (stateFile.exists() && !stateFile.delete()) {
                return false;
            }
            if (tmp.renameTo(stateFile)) {
                return true;
            }
            // 仍然失败: 不留 tmp 残留, 下次写入会再生成
            tmp.delete();
            return false;
        } catch (IOException | RuntimeException e) {
            Log.w("写入运行时状态异常: " + e);
            return false;
        }
    }

    /**
     * Returns null on any read error. A successful read clears the flag, so the next failure
     * streak logs once again.
     */
    private static String readActionsFile(File actionsFile) {
        try {
            String json = new String(Files.readAllBytes(actionsFile.toPath()), StandardCharsets.UTF_8);
            actionsReadFailedLogged = false;
            return json;
        } catch (IOException | RuntimeException e) {
            if (!actionsReadFailedLogged) {
                actionsReadFailedLogged = true;
                Log.w("读取手动操作文件失败, 手动冻结可能不可用: " + e);
            }
            return null;
        }
    }

    /**
     * The actions file is never deleted after consumption; repeats are held off only by comparing
     * seq with lastExecutedSeq. Returns true when at least one action with a type was attempted,
     * even if it failed, which makes tick write the state at once.
     */
    private static boolean processPendingActions() {
        File actionsFile = new File(RuntimeFiles.ACTIONS_FILE);
        if (!actionsFile.exists()) {
            return false;
        }
        String json = readActionsFile(actionsFile);
        if (json == null || json.trim().isEmpty()) {
            return false;
        }
        RuntimeActions actions;
        try {
            actions = RuntimeFiles.gson().fromJson(json, RuntimeActions.class);
        } catch (RuntimeException ignored) {
            // 解析失败时静默忽略
            return false;
        }
        if (actions == null) {
            return false;
        }
        if (Math.abs(actions.bootTimeMs - RuntimeFiles.bootTimeMs()) > RuntimeFiles.BOOT_TIME_TOLERANCE_MS) {
            // 旧 boot 残留的 actions: 不消费，直接删
            actionsFile.delete();
            return false;
        }
        // 边界: 写脏 (seq 非法时间戳) -> 清零 lastExecutedSeq + 删除文件, 不能继续消费
        if (!isSeqValid(actions.seq)) {
            lastExecutedSeq = 0L;
            Log.w("手动操作文件序号非法 (seq=" + actions.seq + "), 已删除并重置基线");
            actionsFile.delete();
            return false;
        }
        if (actions.seq <= lastExecutedSeq) {
            return false;
        }
        // The seq is recorded before any action runs, so an exception inside the batch cannot make
        // it run again on the next tick.
        lastExecutedSeq = actions.seq;
        StringBuilder sb = new StringBuilder();
        boolean executed = false;
        if (actions.actions != null) {
            for (RuntimeAction action : actions.actions) {
                if (action == null || action.type == null) {
                    continue;
                }
                String message;
                try {
                    message = execute(action);
                } catch (Throwable e) {
                    // 单 action 异常不影响其他 action 的执行
                    message = "执行失败: " + e.getClass().getSimpleName();
                    Log.w("手动冻结操作异常: " + e);
                }
                // Non-empty messages are joined with "; ". An action that returned no message
                // still counts as executed.
                if (message != null && !message.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(message);
                }
                executed = true;
            }
        }
        // 无论是否真的执行了 action，都刷新时间戳与文案
        lastActionAtMs = System.currentTimeMillis();
        lastActionMessage = sb.length() == 0 ? "没有可执行的操作" : sb.toString();
        Log.i("执行 App 手动操作: " + lastActionMessage);
        return executed;
    }

    /**
     * The app is looked up by package name and userId from the request. An unknown type falls
     * through to the default message, not an exception.
     */
    private static String execute(RuntimeAction action) {
        AppRecord app = AppService.get(action.packageName, action.userId);
        if (app == null) {
            return "找不到应用 " + action.packageName;
        }
        switch (action.type) {
            case RuntimeAction.TYPE_FREEZE_APP:
                return freezeApp(app);
            case RuntimeAction.TYPE_THAW_APP:
                // thaw returning false is reported as the app not being frozen.
                if (FreezerService.thaw(app)) {
                    return "已解冻 " + app.getPackageNameWithUser();
                }
                return app.getPackageNameWithUser() + " 当前没有冻结";
            case RuntimeAction.TYPE_FREEZE_PID:
                return freezePid(app, action);
            case RuntimeAction.TYPE_THAW_PID:
                return thawPid(app, action);
            default:
                return "未知操作类型 " + action.type;
        }
    }

    /**
     * 手动整应用冻结。依次检查保护/白名单/「不冻结」/可见/播放/录音/位置/VPN，
     * 允许冻结 Google 且为 Google 系应用时跳过录音/位置/VPN 检查。
     * 所有判定映射为操作文案。
     */
    private static String freezeApp(AppRecord app) {
        String name = app.getPackageNameWithUser();
        if (app.isProtected()) {
            return "系统应用 / 内置保护应用不允许冻结: " + name;
        }
        if (app.isWhiteListed()) {
            return "白名单应用不允许冻结 (含子进程): " + name;
        }
        AppOptions options = AppConfigs.getOptions(app.getPackageName(), app.getUserId());
        if (!options.enabled) {
            return "该应用已设置为「不冻结」: " + name;
        }
        boolean manualForce = options.allowFreezeGoogle
                && CommonConstants.isGoogleFamily(app.getPackageName());
        AppState state = app.getAppState();
        if (state != null) {
            if (state.isVisible()) {
                return "应用正在前台, 已阻止冻结: " + name;
            }
            if (state.isAudio() && options.keepAudio) {
                return "应用正在后台播放音频, 按设置不冻结: " + name;
            }
            if (!manualForce && state.isRecording()) {
                return "应用正在录音, 已跳过: " + name;
            }
            if (!manualForce && state.isLocation()) {
                return "应用正在使用定位, 已跳过: " + name;
            }
            if (!manualForce && state.isVpn()) {
                return "应用正在使用 VPN, 已跳过: " + name;
            }
        }
        FreezerService.freezer(app);
        if (app.isFrozen()) {
            return "已冻结 " + name;
        }
        // 应用未全部冻结：按进程冻结结果归因
        boolean anyFrozen = false;
        boolean allExcluded = true;
        for (ProcessRecord process : app.getProcessRecords()) {
            if (process == null || process.isDeathProcess()) {
                continue;
            }
            if (process.isFrozen()) {
                anyFrozen = true;
            }
            if (FreezerService.shouldFreezeProcess(app, options, process.getProcessName())) {
                allExcluded = false;
            }
        }
        if (anyFrozen) {
            return "已部分冻结 " + name;
        }
        if (allExcluded) {
            return "进程规则排除了全部进程, 没有可冻结的进程: " + name;
        }
        return "没有可冻结的进程: " + name;
    }

    /**
     * 手动进程冻结。先走与整应用冻结相同的应用级检查
     * （保护 / 可见 / 后台播放 / 录音 / 定位 / VPN），再叠加进程级规则与归属校验。
     */
    private static String freezePid(AppRecord app, RuntimeAction action) {
        int pid = action.pid;
        String name = app.getPackageNameWithUser();
        if (app.isProtected()) {
            return "系统应用 / 内置保护应用不允许冻结: " + name;
        }
        if (app.isWhiteListed()) {
            return "白名单应用不允许冻结任何进程 (含子进程): " + name;
        }
        AppOptions options = AppConfigs.getOptions(app.getPackageName(), app.getUserId());
        if (!options.enabled) {
            return "该应用已设置为「不冻结」: " + name;
        }
        boolean manualForce = options.allowFreezeGoogle
                && CommonConstants.isGoogleFamily(app.getPackageName());
        AppState appState = app.getAppState();
        if (appState != null) {
            if (appState.isVisible()) {
                return "应用正在前台, 已阻止冻结进程 " + pid;
            }
            if (appState.isAudio() && options.keepAudio) {
                return "应用正在后台播放音频, 按设置不冻结进程 " + pid;
            }
            if (!manualForce && appState.isRecording()) {
                return "应用正在录音, 已阻止冻结进程 " + pid;
            }
            if (!manualForce && appState.isLocation()) {
                return "应用正在使用定位, 已阻止冻结进程 " + pid;
            }
            if (!manualForce && appState.isVpn()) {
                return "应用正在使用 VPN, 已阻止冻结进程 " + pid;
            }
        }
        ProcessRecord target = findProcess(app, pid);
        if (target == null) {
            return "进程 " + pid + " 已经退出";
        }
        if (!FreezerService.shouldFreezeProcess(app, options, target.getProcessName())) {
            // The message names the active rule: only-selected mode, or exclude-selected for any
            // other mode.
            return "进程规则「" + (options.processMode == AppOptions.PROCESS_MODE_ONLY ? "只冻选中" : "排除选中")
                    + "」排除了该进程, 请先调整规则再手动冻结";
        }
        // Runs only when the request carries a positive startTime and ProcessStat returns a
        // positive value. Example: request 12345 against current 12399 means the pid now belongs
        // to a new process, so nothing is frozen.
        if (action.startTime > 0) {
            long currentStartTime = ProcessStat.getStartTime(pid);
            if (currentStartTime > 0 && currentStartTime != action.startTime) {
                return "进程 " + pid + " 已经重启 (pid 被复用), 请刷新后重试";
            }
        }
        if (target.isFrozen()) {
            return "进程 " + pid + " 已经是冻结状态";
        }
        if (!FreezerService.freezeProcess(target)) {
            return "写入 cgroup.freeze 失败 (进程可能已退出): " + pid;
        }
        // The record is marked frozen only after the cgroup write succeeded, and before
        // updateReportedState recomputes the app-level flag from its processes.
        target.setFrozen(true);
        // 手动冻结单个进程后同步应用级冻结标志
        FreezerService.updateReportedState(app);
        Log.i("手动冻结进程: " + name + " pid=" + pid);
        if (app.isFrozen()) {
            return "已冻结进程 " + pid + " (应用已全部冻结)";
        }
        return "已冻结进程 " + pid;
    }

    /**
     * 手动进程解冻。只校验进程记录，不做应用级检查。
     */
    private static String thawPid(AppRecord app, RuntimeAction action) {
        int pid = action.pid;
        String name = app.getPackageNameWithUser();
        ProcessRecord target = findProcess(app, pid);
        if (target == null) {
            return "进程 " + pid + " 已经退出";
        }
        // 同 freezePid：核对 startTime，防止 pid 复用后把同 pid 的新进程解冻
        if (action.startTime > 0) {
            long currentStartTime = ProcessStat.getStartTime(pid);
            if (currentStartTime > 0 && currentStartTime != action.startTime) {
                return "进程 " + pid + " 已经重启 (pid 被复用), 请刷新后重试";
            }
        }
        if (!target.isFrozen()) {
            return "进程 " + pid + " 当前没有冻结";
        }
        // Success is reported after this call without checking a result from thawProcess.
        FreezerService.thawProcess(target);
        // 解冻单个进程后立即刷新应用级冻结标志
        FreezerService.updateReportedState(app);
        Log.i("手动解冻进程: " + name + " pid=" + pid);
        return "已解冻进程 " + pid;
    }

    /**
     * A pid of 0 or below returns null, so a request without a pid is reported as an exited
     * process. Dead records are skipped, so a reused pid held by a dead record is not matched.
     */
    private static ProcessRecord findProcess(AppRecord app, int pid) {
        if (pid <= 0) {
            return null;
        }
        for (ProcessRecord process : app.getProcessRecords()) {
            if (process != null && !process.isDeathProcess() && process.getPid() == pid) {
                return process;
            }
        }
        return null;
    }
}
