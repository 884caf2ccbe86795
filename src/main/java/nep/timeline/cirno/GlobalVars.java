/*
 * Shared constants for the config and log paths and the log tag, plus volatile static fields that
 * hold a class loader, loaded settings and a corrupted-config flag across threads.
 */
package nep.timeline.cirno;

import nep.timeline.cirno.configs.settings.ApplicationSettings;
import nep.timeline.cirno.configs.settings.GlobalSettings;

public class GlobalVars {

    public static final String CONFIG = "CirnoRecycle";

    /**
     * Resolves to /data/misc/CirnoRecycle, so LOG_DIR is /data/misc/CirnoRecycle/log.
     */
    public static final String CONFIG_DIR = "/data/misc/" + CONFIG;
    public static final String LOG_DIR = CONFIG_DIR + "/log";

    public static final String TAG = CONFIG;

    /**
     * Volatile so a value written on one thread is seen by readers on others; these references
     * start null.
     */
    public static volatile ClassLoader classLoader = null;

    public static volatile ApplicationSettings applicationSettings = null;
    public static volatile GlobalSettings globalSettings = null;
    public static volatile boolean configCorrupted = false;
}
