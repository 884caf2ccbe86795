package nep.timeline.cirno.memory;

import android.app.ActivityThread;
import android.app.Application;
import android.os.PowerManager;

/** Whether the screen is on, from system_server's PowerManager. */
public class ScreenState {
    private static volatile PowerManager powerManager;

    /** True (screen on) while PowerManager is not reachable, so screen-off-only work waits. */
    public static boolean isInteractive() {
        PowerManager pm = powerManager;
        if (pm == null) {
            Application app = ActivityThread.currentApplication();
            if (app == null) return true;
            pm = app.getSystemService(PowerManager.class);
            if (pm == null) return true;
            powerManager = pm;
        }
        return pm.isInteractive();
    }
}
