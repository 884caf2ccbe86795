package nep.timeline.cirno.memory;

import java.io.File;
import java.util.Locale;

/** Memory pressure from the kernel's PSI file /proc/pressure/memory. */
public class PsiMonitor {
    private static final File PSI_FILE = new File("/proc/pressure/memory");

    /** avg10 of the "some" and "full" lines, in percent. */
    public static class Stats {
        public double someAvg10;
        public double fullAvg10;

        public String toShortString() {
            return String.format(Locale.US, "some=%.2f full=%.2f", someAvg10, fullAvg10);
        }
    }

    public static boolean isSupported() {
        return PSI_FILE.canRead();
    }

    public static boolean read(Stats stats) {
        return parse(CgroupMemory.readText(PSI_FILE), stats);
    }

    /**
     * Parses lines such as "some avg10=1.23 avg60=0.50 avg300=0.10 total=12345". False when the
     * text is missing or holds no "some" line.
     */
    static boolean parse(String text, Stats stats) {
        if (text == null) return false;
        boolean some = false;
        stats.fullAvg10 = 0d;
        for (String line : text.split("\n")) {
            String[] tokens = line.trim().split("\\s+");
            if (tokens.length < 2 || !tokens[1].startsWith("avg10=")) continue;
            double avg10;
            try {
                avg10 = Double.parseDouble(tokens[1].substring("avg10=".length()));
            } catch (NumberFormatException e) {
                continue;
            }
            if (tokens[0].equals("some")) {
                stats.someAvg10 = avg10;
                some = true;
            } else if (tokens[0].equals("full")) {
                stats.fullAvg10 = avg10;
            }
        }
        return some;
    }
}
