/*
 * Describes one freeze or thaw request aimed either at a whole app, by package and user, or at a
 * single pid.
 */
package nep.timeline.cirno.runtime;

public class RuntimeAction {
    public static final String TYPE_FREEZE_APP = "freezeApp";
    public static final String TYPE_THAW_APP = "thawApp";
    public static final String TYPE_FREEZE_PID = "freezePid";
    public static final String TYPE_THAW_PID = "thawPid";

    public String type;
    public String packageName;
    public int userId;
    public int pid;
    /**
     * Defaults to -1, matching the default of ProcessRuntimeState.startTime.
     */
    public long startTime = -1;
}
