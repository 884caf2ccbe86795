/*
 * Tracks one package for one user at runtime: identity fields copied from ApplicationInfo, the
 * list of its process records, a replaceable AppState and volatile freeze flags. Protection checks
 * combine the current input method, Google-family rules via AppConfigs, system-app status and the
 * built-in whitelist, and isSystem adds the user-configured whitelist. Equality and hashing use
 * only user id and package name, so two records for the same package and user match regardless of
 * uid or state.
 */
package nep.timeline.cirno.entity;

import android.content.pm.ApplicationInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;
import nep.timeline.cirno.CommonConstants;
import nep.timeline.cirno.configs.checkers.AppConfigs;
import nep.timeline.cirno.utils.InputMethodData;
import nep.timeline.cirno.utils.PKGUtils;
import nep.timeline.cirno.virtuals.ProcessRecord;

/**
 * Runtime record of an installed package for one user.
 */
@Data
public class AppRecord {
    /**
     * Copy-on-write list, so iterating it does not throw when processes are added or removed
     * concurrently.
     */
    private final List<ProcessRecord> processRecords = new CopyOnWriteArrayList<>();
    private final String packageName;
    private final int userId;
    private final int uid;
    private final ApplicationInfo applicationInfo;
    private volatile AppState appState;
    private volatile boolean frozen;

    /** Whether the frozen state has been reported. */
    private volatile boolean reportedFrozen;

    /** Time of the last automatic freeze kick, in milliseconds. */
    private volatile long lastAutoFreezeKickMs;

    public AppRecord(ApplicationInfo applicationInfo) {
        this.packageName = applicationInfo.packageName;
        this.userId = PKGUtils.getUserId(applicationInfo.uid);
        this.uid = applicationInfo.uid;
        this.applicationInfo = applicationInfo;
        appState = new AppState(this);
    }

    public boolean isProtected() {
        if (packageName == null) return true;
        // Relies on equals, so the current input method record matches by package and user rather
        // than by identity.
        if (equals(InputMethodData.currentInputMethodApp)) return true;
        if (CommonConstants.isGoogleFamily(packageName)) {
            // Google-family packages skip the system-app check entirely: they stay protected
            // unless their options allow freezing.
            return !AppConfigs.isGoogleFreezeAllowed(packageName, userId);
        }
        return PKGUtils.isSystemApp(applicationInfo) || CommonConstants.isWhitelistApps(packageName);
    }

    public boolean isWhiteListed() {
        return AppConfigs.isWhiteApp(packageName, userId);
    }

    public boolean isSystem() {
        return isProtected() || isWhiteListed();
    }

    public String getPackageNameWithUser() {
        // User 0 gets the bare package name, while user 10 gives "pkg:10".
        return userId == 0 ? packageName : packageName + ":" + userId;
    }

    public void reset() {
        frozen = false;
        reportedFrozen = false;
        // Clears the freeze flags and starts a fresh AppState, but keeps lastAutoFreezeKickMs and
        // the process records.
        appState = new AppState(this);
    }

    @Override
    public String toString() {
        return "AppRecord(packageName=" + getPackageName() + ", userId=" + getUserId() + ", uid=" + getUid()
                + ", applicationInfo=" + getApplicationInfo() + ", appState=" + getAppState() + ", frozen=" + isFrozen()
                + ", reportedFrozen=" + isReportedFrozen() + ", processRecords=" + getProcessRecords()
                + ", lastAutoFreezeKickMs=" + getLastAutoFreezeKickMs() + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o == this) return true;
        if (o instanceof AppRecord app) {
            return getUserId() == app.getUserId() && getPackageName().equals(app.getPackageName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal records share a hash.
        int PRIME = 59;
        int result = 1;
        result = result * PRIME + getUserId();
        final Object pkg = getPackageName();
        result = result * PRIME + (pkg == null ? 43 : pkg.hashCode());
        return result;
    }
}
