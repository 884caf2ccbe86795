/*
 * Freezes and thaws an app's processes while keeping three kinds of state in step: each process's
 * frozen flag, the record's frozen flag and the record's reported-frozen flag. Each public entry
 * point takes LOCK and hands off to a *Locked helper, and those helpers call one another while
 * already holding it. The freeze path checks options and app state, freezes the processes that
 * per-process rules allow, then marks the record and reports it frozen (alarms and network). The
 * thaw, reconcile and temporary-unfreeze paths undo or correct that state, and can schedule a
 * refreeze through FreezerHandler. A per-package deadline map postpones freezing for a while after
 * a temporary unfreeze.
 */
package nep.timeline.cirno.services;

import android.os.Build;
import android.os.SystemClock;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nep.timeline.cirno.CommonConstants;
import nep.timeline.cirno.configs.checkers.AppConfigs;
import nep.timeline.cirno.configs.settings.AppOptions;
import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.entity.AppState;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.threads.FreezerHandler;
import nep.timeline.cirno.threads.Handlers;
import nep.timeline.cirno.utils.ForceAppStandbyListener;
import nep.timeline.cirno.utils.FrozenRW;
import nep.timeline.cirno.virtuals.ProcessRecord;

public class FreezerService {
    /**
     * Serialises every change to process and record freeze flags made here; each *Locked method
     * assumes the caller already holds it.
     */
    private static final Object LOCK = new Object();
    /**
     * Minimum gap between auto-freeze kicks in reconcileLocked, checked against the time last
     * stored on the record.
     */
    private static final long AUTO_FREEZE_KICK_INTERVAL_MS = 30_000L;

    /**
     * Maps a package name to the elapsedRealtime deadline before which freezing is postponed. It
     * is keyed by package only, so a hold covers the package for every user. It is written outside
     * LOCK by holdFreezeForPackage, hence the concurrent map.
     */
    private static final Map<String, Long> FREEZE_HOLD_UNTIL_MS = new ConcurrentHashMap<>();

    public static void freezer(AppRecord record) {
        synchronized (LOCK) {
            freezerLocked(record);
        }
    }

    /**
     * Freezes the live processes the rules allow. The record is marked frozen and reported only
     * when every live process ends up frozen; otherwise the partial state is synced.
     */
    private static void freezerLocked(AppRecord record) {
        if (record == null) return;

        if (record.isProtected() || record.isWhiteListed()) return;

        long remain = freezeHoldRemaining(record.getPackageName());
        if (remain > 0L) {
            // Retries once the hold has run out; the extra 200 ms makes the retry land after the
            // deadline. For example, 1,500 ms left means a retry in 1,700 ms, when
            // freezeHoldRemaining returns 0.
            FreezerHandler.sendFreezeMessageIgnoreMessages(record, remain + 200L);
            return;
        }

        AppState appstate = record.getAppState();
        if (appstate == null) return;

        AppOptions options = AppConfigs.getOptions(
                record.getPackageName(),
                record.getUserId()
        );
        if (!options.enabled) return;

        // This exemption only lifts the location, recording and VPN checks; a visible app, or
        // audio with keepAudio set, still blocks freezing.
        boolean google = options.allowFreezeGoogle && CommonConstants.isGoogleFamily(record.getPackageName());

        if (appstate.isVisible()) return;
        if (!google && (appstate.isLocation() || appstate.isRecording() || appstate.isVpn())) return;
        if (appstate.isAudio() && options.keepAudio) return;

        // Counts live processes and how many of them are already frozen, for example by
        // freezeProcess.
        int total = 0, frozen = 0;
        for (ProcessRecord p : record.getProcessRecords()) {
            if (p == null || p.isDeathProcess()) continue;
            total++;
            if (p.isFrozen()) frozen++;
        }

        // With no live processes there is nothing to freeze, so the record must not stay marked
        // or reported frozen.
        if (total == 0) {
            syncReportedStateLocked(record);
            return;
        }

        // Nothing is left to freeze, so only the record flag and the frozen report need to be
        // brought up to date.
        if (frozen >= total) {
            record.setFrozen(true);
            notifyFrozenLocked(record);
            return;
        }

        // Starts true when some processes were already frozen. Then even if nothing new freezes
        // below, the code still reaches the partial-state sync instead of returning silently.
        boolean anyAdded = frozen > 0;
        boolean allNowFrozen = true;

        for (ProcessRecord p : record.getProcessRecords()) {
            if (p == null || p.isDeathProcess()) continue;
            if (p.isFrozen()) continue;

            boolean should = shouldFreezeProcessLocked(
                    record,
                    options,
                    p.getProcessName()
            );

            if (!should) {
                allNowFrozen = false;
                continue;
            }

            // Flags change only when the freeze call reports success. manuallyFrozen is cleared
            // because this freeze comes from the rules, not from freezeProcess.
            boolean ok = FrozenRW.frozen(p.getRunningUid(), p.getPid());
            if (ok) {
                p.setFrozen(true);
                p.setManuallyFrozen(false);
                anyAdded = true;
            } else {
                allNowFrozen = false;
            }
        }

        if (!anyAdded) return;

        // Partial freeze: the record flag is recomputed as false, and any earlier frozen report is
        // withdrawn by syncReportedStateLocked.
        if (!allNowFrozen) {
            Log.d(record.getPackageNameWithUser() + " 已按进程规则部分冻结");
            syncReportedStateLocked(record);
            return;
        }

        record.setFrozen(true);
        notifyFrozenLocked(record);
    }

    public static boolean shouldFreezeProcess(AppRecord record,
                                              AppOptions options,
                                              String processName) {
        // A whitelisted record overrides every per-process rule; a null record skips this check
        // and goes straight to the config.
        if (record != null && record.isWhiteListed()) return false;
        return AppConfigs.shouldFreezeProcess(options, processName);
    }

    private static boolean shouldFreezeProcessLocked(AppRecord record,
                                                     AppOptions options,
                                                     String processName) {
        return shouldFreezeProcess(record, options, processName);
    }

    public static boolean isMainProcess(AppRecord record, String processName) {
        // A null process name counts as the main process.
        return record != null && (processName == null || processName.equals(record.getPackageName()));
    }

    public static void updateReportedState(AppRecord record) {
        synchronized (LOCK) {
            syncReportedStateLocked(record);
        }
    }

    /**
     * Recomputes the record flag from its processes, then aligns the report with it. Frozen sends
     * the frozen report, which does nothing if already reported. Not frozen but still reported
     * sends the unfrozen report.
     */
    private static void syncReportedStateLocked(AppRecord record) {
        if (record == null) return;

        updateFrozenFlagLocked(record);

        if (record.isFrozen()) {
            notifyFrozenLocked(record);
        } else if (record.isReportedFrozen()) {
            reportUnfrozenLocked(record);
        }
    }

    /**
     * Only SDK levels above VANILLA_ICE_CREAM get an explicit unfrozen report; on older levels
     * only the flag is cleared.
     */
    private static void reportUnfrozenLocked(AppRecord record) {
        if (record == null || !record.isReportedFrozen()) return;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Handlers.network.post(() ->
                    CachedAppOptimizer.reportOneUidFrozenStateChanged(record.getUid(), false)
            );
        }

        record.setReportedFrozen(false);
    }

    private static void notifyFrozenLocked(AppRecord record) {
        // The reportedFrozen flag makes this run once per freeze; whitelisted records are never
        // reported frozen.
        if (record == null || record.isReportedFrozen() || record.isWhiteListed()) return;

        AppOptions options = AppConfigs.getOptions(
                record.getPackageName(),
                record.getUserId()
        );

        // Alarm removal and network work are posted to their own handlers, so they run after this
        // method returns and outside LOCK.
        if (!options.keepAlarms) {
            Handlers.alarms.post(() -> ForceAppStandbyListener.removeAlarmsForUid(record));
        }

        if (!options.keepNetwork) {
            Handlers.network.post(() -> {
                // Newer SDK levels report the uid frozen; older levels destroy the app's sockets
                // instead.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    CachedAppOptimizer.reportOneUidFrozenStateChanged(record.getUid(), true);
                } else {
                    NetworkManagementService.socketDestroy(record);
                }
            });
        } else {
            Log.d(record.getPackageNameWithUser() + " 保留网络连接");
        }

        // Marks the record as reported so repeat calls do nothing until reportUnfrozenLocked
        // clears the flag.
        record.setReportedFrozen(true);
    }

    public static void updateFrozenFlag(AppRecord record) {
        synchronized (LOCK) {
            updateFrozenFlagLocked(record);
        }
    }

    private static void updateFrozenFlagLocked(AppRecord record) {
        if (record == null) return;

        int total = 0, frozen = 0;
        for (ProcessRecord p : record.getProcessRecords()) {
            if (p == null || p.isDeathProcess()) continue;
            total++;
            if (p.isFrozen()) frozen++;
        }

        // With no live processes the record is never considered frozen.
        record.setFrozen(total > 0 && frozen >= total);
    }

    public static boolean thaw(AppRecord record) {
        synchronized (LOCK) {
            return thawLocked(record);
        }
    }

    /**
     * Returns true when anything was frozen, flagged or reported and has now been undone.
     */
    private static boolean thawLocked(AppRecord record) {
        if (record == null) return false;

        // Drops queued freeze messages first, so a pending freeze cannot refreeze the app right
        // after this thaw.
        FreezerHandler.removeAppMessage(record);

        boolean needResume = record.isFrozen();
        boolean needNotify = record.isReportedFrozen();
        boolean touched = false;

        for (ProcessRecord p : record.getProcessRecords()) {
            if (p == null || p.isDeathProcess()) continue;
            if (!p.isFrozen()) continue;
            FrozenRW.thaw(p.getRunningUid(), p.getPid());
            p.setFrozen(false);
            p.setManuallyFrozen(false);
            touched = true;
        }

        // Nothing was frozen, flagged or reported, so there is nothing to report or reset.
        if (!needResume && !touched && !needNotify) return false;

        reportUnfrozenLocked(record);
        record.setFrozen(false);
        return true;
    }

    /**
     * Freezes one process on request and marks it manuallyFrozen. The record flag is left alone; a
     * later freezer, reconcile or updateFrozenFlag call picks up the change.
     */
    public static boolean freezeProcess(ProcessRecord process) {
        synchronized (LOCK) {
            if (process == null || process.isDeathProcess() || process.isFrozen()) return false;
            boolean ok = FrozenRW.frozen(process.getRunningUid(), process.getPid());
            if (ok) {
                process.setFrozen(true);
                process.setManuallyFrozen(true);
            }
            return ok;
        }
    }

    /**
     * Thaws one frozen live process and clears both flags; like freezeProcess it leaves the
     * record-level flags untouched.
     */
    public static boolean thawProcess(ProcessRecord process) {
        synchronized (LOCK) {
            if (process == null || process.isDeathProcess() || !process.isFrozen()) return false;
            FrozenRW.thaw(process.getRunningUid(), process.getPid());
            process.setFrozen(false);
            process.setManuallyFrozen(false);
            return true;
        }
    }

    public static void reconcile(AppRecord record) {
        synchronized (LOCK) {
            reconcileLocked(record);
        }
    }

    /**
     * Checks run in order: protected, whitelisted, then freezing disabled. Each of these thaws
     * anything frozen and stops. Otherwise frozen processes are rechecked against the current
     * per-process rules.
     */
    private static void reconcileLocked(AppRecord record) {
        if (record == null) return;
        if (record.getPackageName() == null) return;

        if (record.isProtected()) {
            if (hasFrozenProcess(record) || record.isFrozen() || record.isReportedFrozen()) {
                Log.i(record.getPackageNameWithUser() + " 是系统应用 / 内置保护应用, 解冻已冻结进程");
                thawLocked(record);
            }
            return;
        }

        if (record.isWhiteListed()) {
            if (hasFrozenProcess(record) || record.isFrozen() || record.isReportedFrozen()) {
                Log.i(record.getPackageNameWithUser() + " 是白名单, 解冻全部进程");
                thawLocked(record);
            }
            return;
        }

        if (!AppConfigs.isFreezeEnabled(record.getPackageName(), record.getUserId())) {
            if (hasFrozenProcess(record) || record.isFrozen() || record.isReportedFrozen()) {
                Log.i(record.getPackageNameWithUser() + " 已设置为不冻结, 解冻已冻结进程");
                thawLocked(record);
            }
            return;
        }

        AppOptions options = AppConfigs.getOptions(
                record.getPackageName(),
                record.getUserId()
        );

        // No live process is frozen, so any record flag or report left over is stale.
        if (!hasFrozenProcess(record)) {
            if (record.isFrozen() || record.isReportedFrozen()) {
                // Clears a stale record flag and frozen report when no process is actually frozen.
                syncReportedStateLocked(record);
            }

            if (canAutoFreezeNow(record, options)) {
                long now = SystemClock.elapsedRealtime();
                // Example: last kick at 10,000 ms and now at 35,000 ms gives 25,000, which is not
                // over 30,000, so there is no kick. At 41,000 ms a freeze is scheduled 2 s later
                // and 41,000 becomes the new last kick.
                if ((now - record.getLastAutoFreezeKickMs()) > AUTO_FREEZE_KICK_INTERVAL_MS) {
                    record.setLastAutoFreezeKickMs(now);
                    FreezerHandler.sendFreezeMessage(record, 2_000L);
                }
            }
            return;
        }

        // Processes that are frozen but no longer allowed by the rules are thawed one by one;
        // allowed frozen ones stay as they are.
        for (ProcessRecord p : record.getProcessRecords()) {
            if (p == null || p.isDeathProcess()) continue;
            if (!p.isFrozen()) continue;

            boolean allowFrozen = shouldFreezeProcessLocked(
                    record,
                    options,
                    p.getProcessName()
            );

            if (!allowFrozen) {
                FrozenRW.thaw(p.getRunningUid(), p.getPid());
                p.setFrozen(false);
                p.setManuallyFrozen(false);
                Log.i(record.getPackageNameWithUser() + " 进程规则已排除 " + p.getProcessName() + ", 解冻");
            }
        }

        // Thawing some processes may leave the record only partly frozen, so the flag and report
        // are recomputed.
        syncReportedStateLocked(record);
    }

    private static boolean hasFrozenProcess(AppRecord record) {
        for (ProcessRecord p : record.getProcessRecords()) {
            if (p == null || p.isDeathProcess()) continue;
            if (p.isFrozen()) return true;
        }
        return false;
    }

    /**
     * A cheap pre-check for reconcileLocked. It applies freezerLocked's option and state checks
     * without the Google-family exemption and without the hold. It is true only if some unfrozen
     * live process is allowed by the rules.
     */
    private static boolean canAutoFreezeNow(AppRecord record, AppOptions options) {
        if (record == null || options == null) return false;
        if (!options.enabled) return false;
        if (record.isProtected() || record.isWhiteListed()) return false;

        AppState appstate = record.getAppState();
        if (appstate == null) return false;
        if (appstate.isVisible()) return false;
        if (appstate.isLocation() || appstate.isRecording() || appstate.isVpn()) return false;
        if (appstate.isAudio() && options.keepAudio) return false;

        for (ProcessRecord p : record.getProcessRecords()) {
            if (p == null || p.isDeathProcess() || p.isFrozen()) continue;
            if (shouldFreezeProcessLocked(record, options, p.getProcessName())) return true;
        }
        return false;
    }

    public static void temporaryUnfreezeIfNeed(int uid, String from, long holdMs) {
        // One uid can map to several records; each non-null record goes through the per-record
        // path.
        List<AppRecord> records = AppService.getByUid(uid);
        if (records == null || records.isEmpty()) return;

        for (AppRecord record : records) {
            if (record == null) continue;
            temporaryUnfreezeIfNeed(record, from, holdMs);
        }
    }

    public static void temporaryUnfreezeIfNeed(String packageName, int userId, String from, long holdMs) {
        AppRecord record = AppService.get(packageName, userId);
        temporaryUnfreezeIfNeed(record, from, holdMs);
    }

    /**
     * Looks at every user's record of the package. Only records that are not protected, have
     * freezing enabled and have wakeOnPush set are thawed.
     */
    public static void temporaryUnfreezeIfNeedByPackage(String packageName, String from, long holdMs) {
        if (packageName == null || packageName.isEmpty()) return;

        boolean matched = false;
        boolean unfrozen = false;

        for (AppRecord record : AppService.getAll()) {
            if (record == null) continue;
            if (!packageName.equals(record.getPackageName())) continue;
            matched = true;
            if (record.isProtected()) continue;
            if (!AppConfigs.isFreezeEnabled(packageName, record.getUserId())) continue;

            AppOptions options = AppConfigs.getOptions(packageName, record.getUserId());
            if (!options.wakeOnPush) continue;

            temporaryUnfreezeIfNeed(record, from, holdMs);
            unfrozen = true;
        }

        // Hold when the package isn't running yet, or when at least one record was thawed
        if (!matched || unfrozen) {
            holdFreezeForPackage(packageName, holdMs);
        }
    }

    public static void holdFreezeForPackage(String packageName, long holdMs) {
        if (packageName == null || packageName.isEmpty()) return;
        // The hold is at least one second: holdMs of 300 gives now + 1,000 ms. Any earlier
        // deadline is overwritten, even a later one.
        long deadline = SystemClock.elapsedRealtime() + Math.max(1_000L, holdMs);
        FREEZE_HOLD_UNTIL_MS.put(packageName, deadline);
    }

    /**
     * Thaws only records currently flagged frozen; the hold is set only if at least one was
     * thawed.
     */
    public static void temporaryUnfreezeIfFrozenByPackage(String packageName, String from, long holdMs) {
        if (packageName == null || packageName.isEmpty()) return;

        boolean hit = false;
        for (AppRecord record : AppService.getAll()) {
            if (record == null) continue;
            if (!packageName.equals(record.getPackageName())) continue;
            if (record.isProtected()) continue;
            if (!record.isFrozen()) continue;

            temporaryUnfreezeIfNeed(record, from, holdMs);
            hit = true;
        }

        if (hit) {
            holdFreezeForPackage(packageName, holdMs);
        }
    }

    private static long freezeHoldRemaining(String packageName) {
        if (packageName == null || packageName.isEmpty()) return 0L;
        Long until = FREEZE_HOLD_UNTIL_MS.get(packageName);
        if (until == null) return 0L;

        // Expired entries are removed lazily here, on the first read after their deadline.
        long remain = until - SystemClock.elapsedRealtime();
        if (remain <= 0L) {
            FREEZE_HOLD_UNTIL_MS.remove(packageName);
            return 0L;
        }
        return remain;
    }

    /**
     * A whitelisted record is thawed without any refreeze being scheduled. Any other unprotected
     * record is always passed through thawLocked, then refrozen after holdMs if freezing is
     * enabled for it.
     */
    public static void temporaryUnfreezeIfNeed(AppRecord record, String from, long holdMs) {
        if (record == null || record.isProtected()) return;

        if (record.isWhiteListed()) {
            // This early exit reads flags before LOCK is taken.
            if (!hasFrozenProcess(record) && !record.isFrozen() && !record.isReportedFrozen()) {
                return;
            }

            synchronized (LOCK) {
                Log.i(record.getPackageNameWithUser() + " 是白名单, " + from + " 解冻全部进程");
                thawLocked(record);
            }
            return;
        }

        synchronized (LOCK) {
            // Only the log line depends on the frozen flag; thawLocked runs anyway to clear any
            // stray process flag or report.
            if (record.isFrozen()) {
                Log.i(record.getPackageNameWithUser() + " " + from);
            }
            thawLocked(record);

            if (AppConfigs.isFreezeEnabled(record.getPackageName(), record.getUserId())) {
                FreezerHandler.sendFreezeMessageIgnoreMessages(record, holdMs);
            }
        }
    }
}
