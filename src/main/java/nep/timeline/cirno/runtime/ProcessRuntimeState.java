/*
 * Mutable per-process record whose startTime defaults to -1 until assigned.
 */
package nep.timeline.cirno.runtime;

public class ProcessRuntimeState {
    public int pid;
    public String name;
    public boolean frozen;
    public boolean manuallyFrozen;
    public long startTime = -1;
}
