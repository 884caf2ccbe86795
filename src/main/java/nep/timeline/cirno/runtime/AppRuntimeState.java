/*
 * Mutable per-app record keyed by package name and user, holding counts of live and frozen
 * processes, several status flags and a list of per-process entries.
 */
package nep.timeline.cirno.runtime;

import java.util.ArrayList;
import java.util.List;

public class AppRuntimeState {
    public String packageName;
    public int userId;
    public int uid;
    public int liveProcesses;
    public int frozenProcesses;
    public boolean frozen;
    public boolean audio;
    public boolean recording;
    public boolean location;
    public boolean vpn;
    public boolean visible;
    /**
     * Starts as an empty list, not null, so callers can append without a null check.
     */
    public List<ProcessRuntimeState> processes = new ArrayList<>();
}
