package nep.timeline.cirno.utils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class ProcessStat {
    private ProcessStat() {}

    /**
     * Returns -1 for a non-positive pid, an unreadable stat file, a malformed line or any parse
     * failure.
     */
    public static long getStartTime(int pid) {
        if (pid <= 0) {
            return -1L;
        }
        try {
            String stat = new String(
                    Files.readAllBytes(Paths.get("/proc/" + pid + "/stat")),
                    StandardCharsets.UTF_8
            );
            // The command name may contain spaces, so fields are counted after its closing parenthesis
            int commEnd = stat.lastIndexOf(')');
            if (commEnd < 0 || commEnd + 2 >= stat.length()) {
                return -1L;
            }
            // Skipping the ')' and the following space makes index 0 the process state field.
            String remain = stat.substring(commEnd + 2).trim();
            String[] fields = remain.split("\\s+");
            // Index 19 after the command name is the process start time
            return fields.length > 19 ? Long.parseLong(fields[19]) : -1L;
        } catch (Throwable ignored) {
            return -1L;
        }
    }
}
