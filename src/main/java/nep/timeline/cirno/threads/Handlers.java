/*
 * Starts named HandlerThreads and hands out a Handler on each looper; the four fields start their
 * threads when the class loads.
 */
package nep.timeline.cirno.threads;

import android.os.Handler;
import android.os.HandlerThread;

/** The module's worker threads, one looper each. */
public class Handlers {
    public static final Handler runtime = create("CirnoRuntime");
    public static final Handler memory = create("CirnoMemory");
    public static final Handler alarms = create("CirnoAlarms");
    public static final Handler network = create("CirnoNetwork");

    static Handler create(String name) {
        HandlerThread thread = new HandlerThread(name);
        // Started first, since getLooper returns null for a thread that is not yet running.
        thread.start();
        return new Handler(thread.getLooper());
    }
}
