package nep.timeline.cirno.virtuals;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.utils.ProcessStat;

/**
 * Wraps system_server's com.android.server.am.ProcessRecord (read by reflection) with this
 * module's freeze flags for the process.
 */
public class ProcessRecord {
    private final Object instance;
    private final AppRecord appRecord;
    private final String processName;
    private final int runningUid;
    private volatile long startTime = -1L;
    private volatile boolean frozen;
    private volatile boolean manuallyFrozen;

    public ProcessRecord(Object instance, AppRecord appRecord) {
        this.instance = instance;
        this.appRecord = appRecord;
        this.processName = (String) CakeReflection.getObjectField(instance, "processName");
        // The uid the process runs as (an isolated process has its own); its cgroup is uid_<this>.
        this.runningUid = CakeReflection.getIntField(instance, "uid");
    }

    public Object getInstance() {
        return instance;
    }

    public AppRecord getAppRecord() {
        return appRecord;
    }

    public String getProcessName() {
        return processName;
    }

    public int getRunningUid() {
        return runningUid;
    }

    /** Read from the host each time: 0 until the process has started. */
    public int getPid() {
        return CakeReflection.getIntField(instance, "mPid");
    }

    /** Start time from /proc/<pid>/stat (clock ticks since boot), -1 while unknown. */
    public long getStartTime() {
        if (startTime <= 0L) startTime = ProcessStat.getStartTime(getPid());
        return startTime;
    }

    /** Not started, or killed by system_server. */
    public boolean isDeathProcess() {
        return getPid() <= 0 || CakeReflection.getBooleanField(instance, "mKilled");
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean isManuallyFrozen() {
        return manuallyFrozen;
    }

    public void setManuallyFrozen(boolean manuallyFrozen) {
        this.manuallyFrozen = manuallyFrozen;
    }

    @Override
    public String toString() {
        return "ProcessRecord(pid=" + getPid() + ", processName=" + processName + ", uid=" + runningUid
                + ", frozen=" + frozen + ", manuallyFrozen=" + manuallyFrozen + ")";
    }
}
