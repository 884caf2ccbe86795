/*
 * Shared helpers for the runtime JSON files: their paths under the config directory, one Gson
 * instance that also writes null fields, and a cached boot time in epoch milliseconds. The boot
 * time comes from the btime line of /proc/stat. If that fails, it is wall clock minus elapsed
 * realtime.
 */
package nep.timeline.cirno.runtime;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;

import nep.timeline.cirno.GlobalVars;

public final class RuntimeFiles {
    public static final String STATE_FILE_NAME = "RuntimeState.json";
    public static final String ACTIONS_FILE_NAME = "RuntimeActions.json";
    public static final String STATE_FILE = GlobalVars.CONFIG_DIR + "/" + STATE_FILE_NAME;
    public static final String ACTIONS_FILE = GlobalVars.CONFIG_DIR + "/" + ACTIONS_FILE_NAME;
    public static final long BOOT_TIME_TOLERANCE_MS = 60_000L;

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static volatile long cachedBootTimeMs;

    private RuntimeFiles() {
    }

    public static Gson gson() {
        return GSON;
    }

    public static long bootTimeMs() {
        // The volatile is read once into a local so the check and the return see the same value.
        // Racing threads may each compute and store a boot time.
        long cached = cachedBootTimeMs;
        if (cached > 0) {
            return cached;
        }
        long bootTime = readBootTimeFromProcStat();
        if (bootTime <= 0) {
            // Derive boot time from wall clock minus uptime when /proc/stat is unavailable
            bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        }
        cachedBootTimeMs = bootTime;
        return bootTime;
    }

    private static long readBootTimeFromProcStat() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/stat"))) {
                if (line.startsWith("btime ")) {
                    // btime is in whole seconds, so 1000 becomes 1000000 ms.
                    long seconds = Long.parseLong(line.substring("btime ".length()).trim());
                    if (seconds > 0) {
                        return seconds * 1000L;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }
}
