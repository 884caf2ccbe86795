/*
 * Batch of runtime actions tagged with a sequence number and a boot time.
 */
package nep.timeline.cirno.runtime;

import java.util.ArrayList;
import java.util.List;

public class RuntimeActions {
    public long seq;
    public long bootTimeMs;
    public List<RuntimeAction> actions = new ArrayList<>();
}
