/*
 * Listens on a netlink socket for text messages from a kernel module and thaws frozen apps whose
 * uid is the target of a reported event. start picks the unit and runs listen on a daemon thread,
 * so this loop does not keep the process alive. listen blocks on each datagram and hands its text
 * to handle. handle extracts the type and target uid, then asks FreezerService to thaw each frozen
 * record of that uid for BINDER_HOLD_MS.
 */
package nep.timeline.cirno.services;

import android.system.NetlinkSocketAddress;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.charset.StandardCharsets;

import nep.timeline.cirno.GlobalVars;
import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.log.Log;

/**
 * Binder wake-ups reported by the Re:Kernel kernel module over netlink. Its unit is the name of the
 * file in /proc/rekernel (or GlobalSettings.netlinkUnit); each message reads like
 * "type=Binder,bindertype=transaction,oneway=0,from_pid=1,from=1000,target_pid=2,target=10123;".
 * A transaction, signal or packet for a frozen uid thaws it for a while. The OEM kernels (Hans,
 * Millet) are served by their own hooks.
 */
public class BinderService {
    /**
     * Port id this socket binds to. A groups mask of 0 joins no multicast groups.
     */
    private static final int USER_PORT = 100;
    /**
     * Passed as the hold time to temporaryUnfreezeIfNeed: 10,000 ms.
     */
    private static final long BINDER_HOLD_MS = 10_000L;

    public static void start(ClassLoader classLoader) {
        int unit = findUnit();
        // When no unit is found, no socket or thread is created.
        if (unit <= 0) {
            Log.i("未检测到 Re:Kernel, 内核 Binder 唤醒未启用");
            return;
        }
        Thread thread = new Thread(() -> listen(unit), "CirnoBinder");
        thread.setDaemon(true);
        thread.start();
    }

    private static int findUnit() {
        // A configured unit above 0 wins over scanning the directory.
        if (GlobalVars.globalSettings != null && GlobalVars.globalSettings.netlinkUnit > 0) {
            return GlobalVars.globalSettings.netlinkUnit;
        }
        String[] names = new File("/proc/rekernel").list();
        if (names == null) return -1;
        // Returns the first name that parses as an int, in whatever order File.list gives.
        // Non-numeric names are skipped.
        for (String name : names) {
            try {
                return Integer.parseInt(name);
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    private static void listen(int unit) {
        try {
            FileDescriptor fd = Os.socket(OsConstants.AF_NETLINK, OsConstants.SOCK_DGRAM, unit);
            Os.bind(fd, new NetlinkSocketAddress(USER_PORT, 0));
            Log.i("Re:Kernel 已连接, netlink unit = " + unit);
            // A datagram longer than 1024 bytes is cut at the buffer size, and read blocks until
            // the next one arrives.
            byte[] buffer = new byte[1024];
            while (true) {
                int n = Os.read(fd, buffer, 0, buffer.length);
                // 16 字节 nlmsghdr 之后是文本
                if (n > 16) handle(new String(buffer, 16, n - 16, StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            Log.e("Re:Kernel 监听失败", t);
        }
    }

    private static void handle(String message) {
        String type = null;
        int uid = -1;
        // For example, "type=Binder,...,target=10123;" loses its ';', splits on commas, and sets
        // type "Binder" and uid 10123. A later target or dst pair overrides an earlier one.
        for (String pair : message.trim().replace(";", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (key.equals("type")) type = value;
            else if (key.equals("target") || key.equals("dst")) uid = parseInt(value);
        }
        // Messages with no type, and uids below 10000, are ignored.
        if (type == null || uid < 10000) return;
        for (AppRecord record : AppService.getByUid(uid)) {
            if (record.isFrozen()) FreezerService.temporaryUnfreezeIfNeed(record, type + " 唤醒", BINDER_HOLD_MS);
        }
    }

    private static int parseInt(String value) {
        try {
            // All non-digits are removed first, so "10123;" gives 10123 and "-5" gives 5. With no
            // digits left, parsing throws and -1 is returned.
            return Integer.parseInt(value.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
