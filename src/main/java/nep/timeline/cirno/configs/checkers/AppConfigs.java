/*
 * Answers per-app configuration questions by reading the current ApplicationSettings from
 * GlobalVars on each call, keyed by package name and user id joined with "#". When the settings,
 * the map or the package name is missing, it falls back to a shared default AppOptions or a fixed
 * boolean, so callers never receive null options.
 */
package nep.timeline.cirno.configs.checkers;

import nep.timeline.cirno.CommonConstants;
import nep.timeline.cirno.GlobalVars;
import nep.timeline.cirno.configs.settings.AppOptions;
import nep.timeline.cirno.configs.settings.ApplicationSettings;
import nep.timeline.cirno.entity.AppRecord;

/**
 * Facade for app-level config queries.
 *
 * The concrete storage and option semantics live in ApplicationSettings and
 * AppOptions.
 */
public class AppConfigs {
    /**
     * Shared instance returned whenever no stored options match, so every caller without an entry
     * sees the same object.
     */
    private static final AppOptions DEFAULT_OPTIONS = new AppOptions();

    public static String key(String packageName, int userId) {
        // For example, package "a.b" under user 10 yields "a.b#10", the same form used by the
        // whitelist entries.
        return packageName + "#" + userId;
    }

    public static boolean isWhiteApp(String packageName, int userId) {
        ApplicationSettings settings = GlobalVars.applicationSettings;
        if (settings == null || settings.whiteApps == null || packageName == null) return false;
        return settings.whiteApps.contains(key(packageName, userId));
    }

    public static AppOptions getOptions(String packageName, int userId) {
        ApplicationSettings settings = GlobalVars.applicationSettings;
        if (settings == null || settings.appOptions == null || packageName == null) return DEFAULT_OPTIONS;
        AppOptions options = settings.appOptions.get(key(packageName, userId));
        if (options == null) return DEFAULT_OPTIONS;
        // Normalises the stored entry in place before handing it out, so an unknown processMode
        // reads as all processes.
        options.sanitize();
        return options;
    }

    public static boolean isFreezeEnabled(String packageName, int userId) {
        return getOptions(packageName, userId).enabled;
    }

    public static boolean isGoogleFreezeAllowed(String packageName, int userId) {
        if (packageName == null || !CommonConstants.isGoogleFamily(packageName)) return false;
        return getOptions(packageName, userId).allowFreezeGoogle;
    }

    public static boolean isReclaimAllowed(AppRecord app) {
        if (app == null || app.getPackageName() == null) return true;
        return getOptions(app.getPackageName(), app.getUserId()).allowReclaim;
    }

    public static boolean shouldFreezeProcess(AppOptions options, String processName) {
        if (options == null) return true;
        return options.shouldFreezeProcess(processName);
    }
}
