/*
 * Top-level runtime snapshot holding a format version, update time, last handled action details,
 * boot time and per-app entries.
 */
package nep.timeline.cirno.runtime;

import java.util.ArrayList;
import java.util.List;

public class RuntimeState {
    public int version = 1;
    public long updatedAtMs;
    public long lastActionSeq;
    public long lastActionAtMs;
    public String lastActionMessage = "";
    public long bootTimeMs;
    public List<AppRuntimeState> apps = new ArrayList<>();
}
