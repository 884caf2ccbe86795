package nep.timeline.cirno.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What an app is doing right now; the hooks set it, FreezerService, MemoryService and
 * RuntimeStateService read it.
 */
@Getter
@Setter
@ToString(exclude = "appRecord")
public class AppState {
    private final AppRecord appRecord;
    private volatile boolean visible;
    private volatile boolean audio;
    private volatile boolean location;
    private volatile boolean recording;
    private volatile boolean vpn;

    public AppState(AppRecord appRecord) {
        this.appRecord = appRecord;
    }
}
