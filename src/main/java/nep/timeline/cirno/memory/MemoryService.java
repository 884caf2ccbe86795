/*
 * Runs a self-rescheduling sampling loop that reads memory pressure through PsiMonitor, maps it to
 * one of three levels and, when pressure or a manual request calls for it, reclaims memory from
 * background apps' per-uid cgroups through CgroupMemory and compacts their live processes through
 * CompactHelper. start posts loop once. Each loop pass reads and sanitizes MemorySettings, runs
 * tick, and reposts itself. tick applies the foreground guard, then gates on pressure, screen
 * state and cooldown before handing off to reclaimCycle. reclaimCycle works through candidates
 * largest-first in bounded rounds, then optionally reclaims the foreground cgroup. Timestamps, the
 * last level, the last request sequence, the cached foreground directory and once-only log flags
 * are statics shared across passes.
 */
package nep.timeline.cirno.memory;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import nep.timeline.cirno.GlobalVars;
import nep.timeline.cirno.configs.checkers.AppConfigs;
import nep.timeline.cirno.configs.settings.GlobalSettings;
import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.entity.AppState;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.services.AppService;
import nep.timeline.cirno.threads.Handlers;
import nep.timeline.cirno.virtuals.ProcessRecord;

/**
 * 内存回收服务: 通过 PSI 感知系统内存压力, 压力升高时使用 memory.reclaim
 * 接口回收后台 uid cgroup 的内存, 并结合进程级压缩.
 */
public class MemoryService {

    /** 内存压力等级. */
    static final int LEVEL_NORMAL = 0;
    /**
     * levelOf returns only these three values. reclaimCycle treats LEVEL_HIGH specially when
     * choosing how many rounds to run.
     */
    static final int LEVEL_MODERATE = 1;
    static final int LEVEL_HIGH = 2;

    /** 没有可回收候选时日志节流间隔 (ms). */
    private static final long NO_CANDIDATE_LOG_INTERVAL_MS = 60_000L;

    /** 候选的前台 cgroup 路径, 由 findCgroupDir 探测. */
    private static final String[] FOREGROUND_GROUP_CANDIDATES = new String[]{
            "/sys/fs/cgroup/foreground",
            "/sys/fs/cgroup/apps/foreground",
            "/sys/fs/cgroup/system/foreground"
    };

    /** 已经找到过的前台组 cgroup 路径, null 表示尚未找到. */
    private static String foregroundGroupDir = null;

    /**
     * Only the caller that flips this from false to true posts the loop, so repeated or concurrent
     * start calls never create a second polling chain.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);

    /**
     * One Stats instance is reused: PsiMonitor.read fills it in place, both in tick and in the
     * later rounds of reclaimCycle.
     */
    private static final PsiMonitor.Stats PSI_STATS = new PsiMonitor.Stats();

    /** 上一轮回收循环的开始时间, 用于冷却控制. */
    private static volatile long lastCycleElapsed = 0L;

    /** 上次对前台进行冷页压缩的时间. */
    private static volatile long lastForegroundCompactElapsed = 0L;

    /** 上次打印 "无可回收候选" 的时间 (用于节流). */
    private static volatile long lastNoCandidateLogElapsed = 0L;

    /** 最近一次处理过的手动回收请求序号. */
    private static volatile long lastRequestSeq = 0L;

    /** 最近一次已记录的压力等级. */
    private static volatile int lastLevel = -1;

    /** 首次检测时把当前请求序号记为基线, 启动前已存在的请求不会被执行. */
    private static boolean requestBaselineInitialized = false;

    /**
     * Once-only warning flags. Each is set the first time its warning is logged and is never
     * reset, so each warning appears at most once per process.
     */
    private static boolean unsupportedLogged = false;
    private static boolean psiUnsupportedLogged = false;
    private static boolean reclaimUnsupportedLogged = false;
    private static boolean foregroundGroupLogged = false;

    /**
     * Only static members, so instances are never created.
     */
    private MemoryService() {}

    /**
     * compareAndSet makes start idempotent: a second call returns before logging or posting again.
     */
    public static void start() {
        if (!STARTED.compareAndSet(false, true)) return;
        Log.i("内存回收模块已启动, cgroup v2 = " + CgroupMemory.isAvailable()
                + ", memory.reclaim = " + CgroupMemory.isReclaimSupported()
                + ", PSI = " + PsiMonitor.isSupported()
                + ", top-app memory.high = " + ForegroundGuard.isSupported());
        Handlers.memory.post(MemoryService::loop);
    }

    /**
     * sanitize mutates the live settings object, so clamped values are written back into the
     * global configuration; for example, sampleIntervalMs 500 becomes 1000. The repost at the end
     * runs on both paths, so a Throwable from tick delays the next pass by 5000 ms but never stops
     * sampling.
     */
    private static void loop() {
        int delay;
        try {
            MemorySettings settings = getSettings();
            settings.sanitize();
            delay = settings.sampleIntervalMs;
            tick(settings);
        } catch (Throwable t) {
            Log.e("内存回收线程异常", t);
            delay = 5000;
        }
        Handlers.memory.postDelayed(MemoryService::loop, delay);
    }

    /**
     * The fallback has enabled=false, so tick only restores the foreground guard and returns until
     * the real configuration is loaded.
     */
    private static MemorySettings getSettings() {
        GlobalSettings settings = GlobalVars.globalSettings;
        if (settings == null || settings.memory == null) {
            // 配置尚未加载完成, 使用禁用的默认配置
            MemorySettings fallback = new MemorySettings();
            fallback.enabled = false;
            return fallback;
        }
        return settings.memory;
    }

    private static void tick(MemorySettings settings) {
        // Resetting lastLevel to -1 makes the first pass after re-enabling log the pressure level
        // again, even if it matches the level before disabling.
        if (!settings.enabled) {
            ForegroundGuard.restore();
            lastLevel = -1;
            return;
        }
        // Bails out only when both cgroup v2 and PSI are missing; with either one available the
        // pass continues.
        if (!CgroupMemory.isAvailable() && !PsiMonitor.isSupported()) {
            if (!unsupportedLogged) {
                unsupportedLogged = true;
                Log.w("当前内核不支持内存回收: cgroup v2 = " + CgroupMemory.isAvailable()
                        + ", PSI = " + PsiMonitor.isSupported());
            }
            return;
        }
        // A missing memory.reclaim only produces a warning; compaction (L2) still runs, and
        // CgroupMemory.reclaim is still called if enableReclaim stays on.
        if (settings.enableReclaim && !CgroupMemory.isReclaimSupported() && !reclaimUnsupportedLogged) {
            reclaimUnsupportedLogged = true;
            Log.w("内核未提供 memory.reclaim (需要 Linux 5.19+), 将只使用 L2 内存压缩");
        }

        // 前台防护独立于压力采样, 每次采样都按开关应用或恢复
        if (settings.foregroundGuard) ForegroundGuard.apply(settings.foregroundHighRatio);
        else ForegroundGuard.restore();

        // 检查手动回收请求
        boolean forced = handleForcedRequest(settings);

        // Level selection: a successful PSI read gives the computed level. Without a reading, a
        // manual request runs at LEVEL_MODERATE, and otherwise the pass ends.
        int level;
        if (PsiMonitor.isSupported() && PsiMonitor.read(PSI_STATS)) {
            level = levelOf(settings, PSI_STATS);
            if (level != lastLevel) {
                lastLevel = level;
                Log.i("内存压力变化: " + PSI_STATS.toShortString() + " -> " + levelName(level));
            }
        } else if (forced) {
            // PSI 不可用时按中等压力执行手动回收
            level = LEVEL_MODERATE;
        } else {
            if (!PsiMonitor.isSupported() && !psiUnsupportedLogged) {
                psiUnsupportedLogged = true;
                Log.w("内核未开启 PSI (/proc/pressure/memory 不存在), 自动回收已停用 (手动回收仍可用)");
            }
            return;
        }
        // Normal pressure with no manual request does nothing further; the foreground guard has
        // already been applied above.
        if (level == LEVEL_NORMAL && !forced) return;

        // 手动回收不受亮屏和冷却限制
        if (!forced) {
            if (settings.screenOffOnly && ScreenState.isInteractive()) return;

            // The cooldown is stamped before the cycle runs, so a cycle that finds no candidates
            // still consumes it. With a 5000 ms sample interval and a 15000 ms cooldown, automatic
            // cycles start at most once every 15 s. Manual passes neither check nor update it.
            long now = SystemClock.elapsedRealtime();
            if (now - lastCycleElapsed < settings.cooldownMs) return;
            lastCycleElapsed = now;
        }

        if (settings.foregroundColdCompact && settings.enableCompact) {
            // Manual passes always use LEVEL_MODERATE here and in reclaimCycle, even when PSI
            // reports high pressure.
            compactForegroundIfNeeded(settings, forced ? LEVEL_MODERATE : level);
        }
        reclaimCycle(settings, forced ? LEVEL_MODERATE : level, forced);
    }

    /**
     * 检查是否收到了新的手动回收请求 (requestSeq 发生变化).
     *
     * @return 如果是新请求返回 true, 表示应该做一轮回收
     */
    private static boolean handleForcedRequest(MemorySettings settings) {
        // The first call only records the current seq as a baseline, so a value already present
        // when sampling begins never triggers. Example: baseline 3; the setting changes to 4,
        // which returns true once; it stays 4, which returns false. A seq of 0 never triggers.
        // Because tick returns earlier while disabled, a change made while disabled is picked up
        // on the first enabled pass.
        long seq = settings.requestSeq;
        if (!requestBaselineInitialized) {
            // 第一次检测, 将当前 seq 作为基线
            requestBaselineInitialized = true;
            lastRequestSeq = seq;
            return false;
        }
        if (seq == 0L || seq == lastRequestSeq) return false;
        lastRequestSeq = seq;
        Log.i("收到手动回收请求 (seq=" + seq + "), 立即执行一轮回收");
        return true;
    }

    /**
     * Both thresholds are inclusive. With threshold 5 and multiplier 2: v=10 is HIGH, v=7 is
     * MODERATE, and v=4.9 is NORMAL.
     */
    static int levelOf(MemorySettings settings, PsiMonitor.Stats stats) {
        double v = pressureValue(stats);
        if (v >= settings.psiSomeThreshold * settings.psiHighMultiplier) return LEVEL_HIGH;
        if (v >= settings.psiSomeThreshold) return LEVEL_MODERATE;
        return LEVEL_NORMAL;
    }

    /** 取 some/full 中较高的 avg10 作为压力指标. */
    private static double pressureValue(PsiMonitor.Stats stats) {
        return Math.max(stats.someAvg10, stats.fullAvg10);
    }

    private static void reclaimCycle(MemorySettings settings, int level, boolean forced) {
        // High pressure uses maxRoundsPerCycle, which sanitize clamps to 1..4; every other level
        // gets one round.
        int maxRounds = level == LEVEL_HIGH ? settings.maxRoundsPerCycle : 1;
        // 手动回收最多执行 2 轮
        if (forced) maxRounds = Math.max(1, Math.min(maxRounds, 2));

        int totalApps = 0;
        long totalReclaimed = 0L;
        int totalCompacted = 0;
        boolean earlyStop = false;

        for (int round = 0; round < maxRounds; round++) {
            // Only later rounds re-read PSI, and a failed read ends the cycle. sanitize keeps the
            // stop threshold at or below the moderate threshold. Example with stop 1.0 and
            // threshold 5: v=0.8 stops on the first check, while v=3 passes it but levelOf returns
            // NORMAL, so the cycle also ends.
            if (round > 0) {
                PsiMonitor.Stats stats = PSI_STATS;
                if (!PsiMonitor.read(stats)) break;
                double v = pressureValue(stats);
                if (v <= settings.psiStopThreshold) {
                    Log.i("内存压力已降到 " + stats.toShortString() + ", 提前结束本轮回收");
                    break;
                }
                if (levelOf(settings, stats) == LEVEL_NORMAL) break;
            }

            // Candidates are rebuilt each round from fresh cgroup usage, so apps reclaimed in an
            // earlier round may reorder or fall below minCgroupBytes.
            List<Candidate> candidates = collectCandidates(settings);
            if (candidates.isEmpty()) {
                long now = SystemClock.elapsedRealtime();
                // Outside manual passes, the empty-candidate log is throttled to once per 60 s.
                if (forced || now - lastNoCandidateLogElapsed >= NO_CANDIDATE_LOG_INTERVAL_MS) {
                    lastNoCandidateLogElapsed = now;
                    Log.d("内存回收: 没有可回收的应用 (压力级别 " + levelName(level)
                            + ", frozenOnly=" + settings.frozenOnly + ")");
                }
                break;
            }

            int appsThisRound = 0;
            long reclaimedThisRound = 0L;
            int compactedThisRound = 0;

            for (Candidate c : candidates) {
                // The quota counts only handled apps (and dryRun entries). Candidates whose
                // reclaim and compaction both achieved nothing do not use a slot, so more than
                // maxAppsPerRound candidates may be tried.
                if (appsThisRound >= settings.maxAppsPerRound) break;

                String label = c.appRecord.getPackageNameWithUser();
                // The cast truncates. Example: 600 MB at ratio 0.10 gives 60 MB, under the 128 MB
                // cap; 2 GB gives about 204.8 MB, which is capped to 128 MB. A maxBytesPerApp of 0
                // makes the target 0, which skips L1.
                long target = Math.min(
                        (long) (c.bytes * settings.reclaimRatio),
                        settings.maxBytesPerApp);

                // dryRun logs the plan and counts the app without reclaiming or compacting.
                // earlyStop then ends the cycle after this round.
                if (settings.dryRun) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("[dryRun] 计划回收 ").append(label)
                            .append(": ").append(formatBytes(c.bytes))
                            .append(", frozen=").append(c.appRecord.isFrozen());
                    if (settings.enableReclaim) {
                        msg.append(" -> memory.reclaim 目标 ").append(formatBytes(target))
                                .append(settings.useSwapReclaim ? " (允许 swap)" : "");
                    }
                    if (settings.enableCompact) msg.append(" -> compact");
                    Log.i(msg.toString());
                    appsThisRound++;
                    // dryRun 只输出计划, 本轮结束后不再继续下一轮
                    earlyStop = true;
                    continue;
                }

                boolean handled = false;

                // L1: cgroup reclaim
                if (settings.enableReclaim && target > 0) {
                    // A result of zero or more is the reclaimed byte count and marks the app
                    // handled. RESULT_FAILED logs at debug level, and any other negative result is
                    // neither counted nor logged.
                    long reclaimed = CgroupMemory.reclaim(c.dir, target, settings.useSwapReclaim);
                    if (reclaimed >= 0) {
                        reclaimedThisRound += reclaimed;
                        handled = true;
                        long after = CgroupMemory.getCurrentBytes(c.dir);
                        Log.i("内存回收 " + label + ": " + formatBytes(c.bytes)
                                + " -> " + (after < 0 ? "未知" : formatBytes(after))
                                + " (请求 " + formatBytes(target) + ", 实际 " + formatBytes(reclaimed) + ")");
                    } else if (reclaimed == CgroupMemory.RESULT_FAILED) {
                        Log.d("内存回收 " + label + " 无收益 (可能已无可回收页)");
                    }
                }

                // L2: 进程级内存压缩
                if (settings.enableCompact) {
                    // Compaction runs whether or not L1 succeeded, so an app can be both reclaimed
                    // and compacted in the same round.
                    int n = compactProcesses(c.appRecord);
                    if (n > 0) {
                        compactedThisRound += n;
                        handled = true;
                    }
                }

                if (handled) appsThisRound++;
            }

            totalApps += appsThisRound;
            totalReclaimed += reclaimedThisRound;
            totalCompacted += compactedThisRound;

            if (appsThisRound > 0 || reclaimedThisRound > 0 || compactedThisRound > 0) {
                Log.i("内存回收完成: 压力=" + levelName(level)
                        + ", 应用数=" + appsThisRound
                        + ", 共回收 " + formatBytes(reclaimedThisRound)
                        + ", 压缩进程数=" + compactedThisRound);
            }

            // A further round starts only if this round filled its whole quota of handled apps and
            // was not a dryRun.
            if (settings.dryRun || earlyStop || appsThisRound == 0) break;
            if (appsThisRound < settings.maxAppsPerRound) break;
        }

        if (totalApps > 0 || totalReclaimed > 0 || totalCompacted > 0) {
            Log.i("本轮回收汇总: 应用数=" + totalApps
                    + ", 共回收 " + formatBytes(totalReclaimed)
                    + ", 压缩进程数=" + totalCompacted);
        }

        // 前台 cgroup 单独处理, 不参与上面按 uid 的回收
        if (settings.foregroundReclaim && settings.enableReclaim) {
            if (settings.dryRun) {
                // The dryRun path probes for the directory without caching it in
                // foregroundGroupDir.
                String dir = foregroundGroupDir != null ? foregroundGroupDir
                        : CgroupMemory.findCgroupDir("memory.reclaim", FOREGROUND_GROUP_CANDIDATES);
                if (dir != null) {
                    long cur = CgroupMemory.getCurrentBytes(dir);
                    if (cur > 0) {
                        long target = Math.min((long) (cur * settings.reclaimRatio), settings.maxBytesPerApp);
                        Log.i("[dryRun] 计划回收前台组 " + dir + ": " + formatBytes(cur)
                                + " -> memory.reclaim 目标 " + formatBytes(target));
                    }
                }
            } else {
                reclaimForegroundGroup(settings);
            }
        }
    }

    /** 对前台组执行 memory.reclaim. */
    private static void reclaimForegroundGroup(MemorySettings settings) {
        // A found directory is cached for all later cycles. A failed probe is retried each cycle,
        // but its warning is logged only once.
        String dir = foregroundGroupDir;
        if (dir == null) {
            dir = CgroupMemory.findCgroupDir("memory.reclaim", FOREGROUND_GROUP_CANDIDATES);
            if (dir == null) {
                if (!foregroundGroupLogged) {
                    foregroundGroupLogged = true;
                    Log.w("当前内核没有 foreground 组的 memory.reclaim 接口, 前台组回收已跳过");
                }
                return;
            }
            foregroundGroupDir = dir;
        }
        long current = CgroupMemory.getCurrentBytes(dir);
        // A negative getCurrentBytes result is also skipped here, because sanitize keeps
        // minCgroupBytes at or above 0.
        if (current < settings.minCgroupBytes) return;
        long target = Math.min((long) (current * settings.reclaimRatio), settings.maxBytesPerApp);
        if (target <= 0) return;
        long reclaimed = CgroupMemory.reclaim(dir, target, settings.useSwapReclaim);
        if (reclaimed >= 0) {
            long after = CgroupMemory.getCurrentBytes(dir);
            Log.i("前台组内存回收: " + formatBytes(current)
                    + " -> " + (after < 0 ? "未知" : formatBytes(after))
                    + " (请求 " + formatBytes(target) + ", 实际 " + formatBytes(reclaimed) + ")");
        }
    }

    private static void compactForegroundIfNeeded(MemorySettings settings, int level) {
        long now = SystemClock.elapsedRealtime();
        // The interval is at least 10 s after sanitize. The timestamp is stamped only once a
        // foreground app is found, so passes with no visible app retry on the next cycle.
        if (now - lastForegroundCompactElapsed < settings.foregroundColdIntervalMs) return;
        AppRecord fg = null;
        // Picks the first non-system, visible app with any process record in AppService.getAll
        // order; only one app is compacted per call.
        for (AppRecord app : AppService.getAll()) {
            if (app == null || app.isSystem() || app.getAppState() == null) continue;
            if (app.getAppState().isVisible() && !app.getProcessRecords().isEmpty()) {
                fg = app;
                break;
            }
        }
        if (fg == null) return;
        lastForegroundCompactElapsed = now;
        int n = compactProcesses(fg);
        if (n > 0) {
            Log.i("前台冷页压缩 " + fg.getPackageNameWithUser() + ": " + n
                    + " 个进程 (压力=" + levelName(level) + ")");
        }
    }

    private static List<Candidate> collectCandidates(MemorySettings settings) {
        List<Candidate> candidates = new ArrayList<>();
        // Deduplicates by uid, because the cgroup is per uid. The uid is added only after
        // isReclaimable passes, so a non-reclaimable record cannot block another record with the
        // same uid.
        Set<Integer> seenUids = new HashSet<>();
        for (AppRecord app : AppService.getAll()) {
            if (!isReclaimable(app, settings)) continue;
            int uid = app.getUid();
            if (uid <= 0 || !seenUids.add(uid)) continue;

            String dir = CgroupMemory.getDir(uid);
            // 找不到 uid 目录时, 通过存活进程的 pid 解析
            if (dir == null) {
                // Falls back to the cgroup of the first live process whose pid resolves to a
                // directory.
                for (ProcessRecord pr : app.getProcessRecords()) {
                    if (pr == null || pr.isDeathProcess()) continue;
                    dir = CgroupMemory.resolveUidDirFromPid(pr.getPid());
                    if (dir != null) break;
                }
            }
            if (dir == null) continue;

            long bytes = CgroupMemory.getCurrentBytes(dir);
            // Negative usage (unreadable) and usage below minCgroupBytes are both skipped.
            if (bytes < 0 || bytes < settings.minCgroupBytes) continue;

            candidates.add(new Candidate(app, dir, bytes));
        }
        // 占用大的优先
        candidates.sort((a, b) -> Long.compare(b.bytes, a.bytes));
        return candidates;
    }

    /** 对 app 的所有存活进程执行压缩, 返回成功数量. */
    private static int compactProcesses(AppRecord app) {
        int n = 0;
        for (ProcessRecord pr : app.getProcessRecords()) {
            if (pr == null || pr.isDeathProcess()) continue;
            if (CompactHelper.compact(pr)) n++;
        }
        return n;
    }

    /**
     * Rejects, in order: null or system apps, apps whose config disallows reclaim, apps without
     * state, and visible, location, audio, recording or VPN apps. With frozenOnly it also rejects
     * unfrozen apps, and finally any app with no live process.
     */
    private static boolean isReclaimable(AppRecord app, MemorySettings settings) {
        if (app == null || app.isSystem()) return false;
        // 配置中不允许回收的应用直接跳过
        if (!AppConfigs.isReclaimAllowed(app)) return false;
        AppState state = app.getAppState();
        if (state == null) return false;
        // 可见/播放/定位/录音/VPN 中的应用不回收
        if (state.isVisible() || state.isLocation() || state.isAudio()
                || state.isRecording() || state.isVpn()) return false;
        if (settings.frozenOnly && !app.isFrozen()) return false;
        // 需要至少有一个存活的进程
        for (ProcessRecord pr : app.getProcessRecords()) {
            if (pr != null && !pr.isDeathProcess()) return true;
        }
        return false;
    }

    /**
     * Any value other than MODERATE or HIGH, including the initial -1, gets the normal label.
     */
    private static String levelName(int level) {
        switch (level) {
            case LEVEL_MODERATE: return "中等";
            case LEVEL_HIGH: return "高压";
            default: return "正常";
        }
    }

    /**
     * Uses binary units: 1536 gives "1.5KB" and 134217728 gives "128.0MB". Negative values take
     * the first branch, so -1 prints as "-1B".
     */
    private static String formatBytes(long b) {
        if (b < 1024L) return b + "B";
        if (b < 1024L * 1024) return String.format(Locale.US, "%.1fKB", b / 1024d);
        if (b < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1fMB", b / (1024d * 1024));
        return String.format(Locale.US, "%.2fGB", b / (1024d * 1024 * 1024));
    }

    /**
     * Snapshot of one uid cgroup taken in collectCandidates. bytes drives both the largest-first
     * ordering and the reclaim target, and is not refreshed during the round.
     */
    private static final class Candidate {
        private final AppRecord appRecord;
        private final String dir;
        private final long bytes;

        private Candidate(AppRecord appRecord, String dir, long bytes) {
            this.appRecord = appRecord;
            this.dir = dir;
            this.bytes = bytes;
        }
    }
}
