/*
 * Holds one app's freeze switches and a process filter. sanitize repairs an out-of-range mode and
 * a null process set, and shouldFreezeProcess applies the filter to a single process name.
 */
package nep.timeline.cirno.configs.settings;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Per-application freeze and activity options.
 */
public class AppOptions {
    public static final int PROCESS_MODE_ALL = 0;
    public static final int PROCESS_MODE_ONLY = 1;
    public static final int PROCESS_MODE_EXCEPT = 2;

    public boolean enabled = true;
    public boolean keepAudio = true;
    public boolean keepNetwork = false;
    public boolean keepAlarms = false;
    public boolean allowReclaim = true;
    public boolean wakeOnPush = true;
    public boolean allowFreezeGoogle = false;
    public int processMode = PROCESS_MODE_ALL;
    public Set<String> selectedProcesses = new LinkedHashSet<>();

    public Set<String> selected() {
        // Replaces a null set so the membership checks below never dereference null.
        if (selectedProcesses == null) selectedProcesses = new LinkedHashSet<>();
        return selectedProcesses;
    }

    public boolean shouldFreezeProcess(String processName) {
        // In ONLY mode a null name is never frozen, while in EXCEPT mode a null name falls through
        // to true, as does every name in ALL mode.
        if (processMode == PROCESS_MODE_ONLY) {
            return processName != null && selected().contains(processName);
        }
        if (processMode == PROCESS_MODE_EXCEPT && processName != null && selected().contains(processName)) {
            return false;
        }
        return true;
    }

    public void sanitize() {
        if (processMode != PROCESS_MODE_ONLY && processMode != PROCESS_MODE_EXCEPT) {
            processMode = PROCESS_MODE_ALL;
        }
        selected();
    }
}
