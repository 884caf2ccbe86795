/*
 * Reads and reclaims memory through cgroup v2 files under /sys/fs/cgroup. A uid is mapped to its
 * cgroup directory by trying candidate paths, or by walking up from a pid's cgroup line. Hits go
 * into a shared cache that is revalidated before use. Reclaim writes a byte target to
 * memory.reclaim and reports the drop in memory.current. Negative result codes stay apart from
 * byte counts.
 */
package nep.timeline.cirno.memory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * cgroup v2 memory 子系统适配层。
 *
 * 提供了对应用、系统进程、以及 root cgroup 的 memory 读取和回收能力。
 */
public class CgroupMemory {

    private static final String CGROUP_ROOT = "/sys/fs/cgroup";
    private static final String APPS_ROOT = CGROUP_ROOT + "/apps";
    private static final String SYSTEM_ROOT = CGROUP_ROOT + "/system";
    private static final String MEMINFO = "/proc/meminfo";

    //  uid_1000/cgroup.freeze 不存在 => system 与 app 的 cgroup 相互分离
    private static final boolean cgroupV2SysAppIsolated =
            !new File(CGROUP_ROOT + "/uid_1000/cgroup.freeze").exists();

    //  uid -> cgroup绝对路径 缓存
    private static final Map<Integer, String> DIR_CACHE = new ConcurrentHashMap<>();

    //  回收结果码
    public static final long RESULT_FAILED = -1L;
    /**
     * Both codes are negative, while a successful reclaim returns zero or more bytes, so callers
     * can tell the cases apart by sign.
     */
    public static final long RESULT_UNSUPPORTED = -2L;

    private CgroupMemory() {}

    /**
     * cgroup.controllers must exist at the root. After that, listing the memory controller is
     * enough, and so is any of the three memory.current files.
     */
    public static boolean isAvailable() {
        if (!new File(CGROUP_ROOT, "cgroup.controllers").exists()) return false;
        return hasMemoryController()
                || new File(APPS_ROOT, "memory.current").exists()
                || new File(SYSTEM_ROOT, "memory.current").exists()
                || new File(CGROUP_ROOT, "memory.current").exists();
    }

    private static boolean hasMemoryController() {
        String s = readText(new File(CGROUP_ROOT, "cgroup.controllers"));
        if (s == null) return false;
        // Tokens are split on whitespace and must equal "memory" exactly, so a name that only
        // contains it does not count.
        for (String tok : s.trim().split("\\s+"))
            if ("memory".equals(tok)) return true;
        return false;
    }

    //  回收能力探测

    public static boolean isReclaimSupported() {
        return new File(APPS_ROOT, "memory.reclaim").exists()
                || new File(SYSTEM_ROOT, "memory.reclaim").exists()
                || new File(CGROUP_ROOT, "memory.reclaim").exists()
                || new File(CGROUP_ROOT + "/uid_1000", "memory.reclaim").exists();
    }

    public static boolean isReclaimSupported(int uid) {
        String dir = getDir(uid);
        return dir != null && new File(dir, "memory.reclaim").exists();
    }

    /**
     * A cached path is reused only while its memory.current still exists. Otherwise it is dropped,
     * and the candidates are tried in order. The first one with memory.current is cached and
     * returned, and null means none matched.
     */
    public static String getDir(int uid) {
        String cached = DIR_CACHE.get(uid);
        if (cached != null) {
            if (new File(cached, "memory.current").exists()) return cached;
            DIR_CACHE.remove(uid);
        }
        for (String c : candidates(uid)) {
            if (new File(c, "memory.current").exists()) {
                DIR_CACHE.put(uid, c);
                return c;
            }
        }
        return null;
    }

    //  解析 /proc/$pid/cgroup 以拿到真实的 cgroup v2 uid 目录
    public static String resolveUidDirFromPid(int pid) {
        if (pid <= 0) return null;
        String s = readText(new File("/proc/" + pid + "/cgroup"));
        if (s == null) return null;
        for (String line : s.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;

            // cgroup v2 lines have the form "0::/path". Lines without "::", or with nothing after
            // it, are skipped.
            int idx = line.indexOf("::");
            if (idx < 0 || idx == line.length() - 2) continue;

            String rel = line.substring(idx + 2).trim();
            if (!rel.startsWith("/")) continue;

            String abs = CGROUP_ROOT + rel;

            // Walks up from the process's cgroup toward the root. For example,
            // "/apps/uid_10123/pid_456" checks pid_456 first, then uid_10123. The loop ends once
            // the path no longer lies below the root.
            for (String dir = abs; dir.startsWith(CGROUP_ROOT + "/"); ) {
                File f = new File(dir);
                String name = f.getName();
                if (name.startsWith("uid_")) {
                    if (new File(dir, "memory.current").exists()) {
                        try {
                            // The directory is returned even when the uid suffix fails to parse;
                            // it just is not cached.
                            int uid = Integer.parseInt(name.substring("uid_".length()));
                            DIR_CACHE.put(uid, dir);
                        } catch (NumberFormatException ignored) {
                        }
                        return dir;
                    }
                    // The first uid_ ancestor decides the line. If it lacks memory.current, no
                    // higher directory is tried.
                    break;
                }
                dir = f.getParent();
                if (dir == null) break;
            }
        }
        return null;
    }

    /**
     * Uids below 10000 go to the system bucket first. For example, uid 10123 on an isolated layout
     * gives apps/uid_10123, then system/uid_10123, then the root uid_10123.
     */
    private static List<String> candidates(int uid) {
        List<String> list = new ArrayList<>(4);
        String bucket = uid < 10000 ? SYSTEM_ROOT : APPS_ROOT;

        if (!cgroupV2SysAppIsolated) {
            //  system+app未隔离时优先用这条路径
            list.add(CGROUP_ROOT + "/uid_" + uid);
        }
        list.add(bucket + "/uid_" + uid);

        //  另一个桶也尝试
        if (!bucket.equals(APPS_ROOT)) list.add(APPS_ROOT + "/uid_" + uid);
        if (!bucket.equals(SYSTEM_ROOT)) list.add(SYSTEM_ROOT + "/uid_" + uid);

        //  最后回退到根目录下的 uid 目录
        list.add(CGROUP_ROOT + "/uid_" + uid);

        return list;
    }

    public static long getCurrentBytes(int uid) {
        return getCurrentBytes(getDir(uid));
    }

    /**
     * Returns -1 when the directory is null or memory.current is unreadable. On failure, the first
     * cache entry holding this path is removed, so the next getDir resolves it again.
     */
    public static long getCurrentBytes(String cgroupDir) {
        if (cgroupDir == null) return -1L;
        long v = readLong(new File(cgroupDir, "memory.current"));
        if (v >= 0) return v;
        //  清除失效的缓存
        for (Map.Entry<Integer, String> e : DIR_CACHE.entrySet()) {
            if (cgroupDir.equals(e.getValue())) {
                DIR_CACHE.remove(e.getKey());
                break;
            }
        }
        return -1L;
    }

    public static long reclaim(int uid, long target, boolean needSwap) {
        String dir = getDir(uid);
        if (dir == null) return RESULT_UNSUPPORTED;
        return reclaim(dir, target, needSwap);
    }

    public static long reclaim(String cgroupDir, long target, boolean needSwap) {
        // A null directory or a non-positive target yields 0, not an error code.
        if (cgroupDir == null || target <= 0) return 0L;
        File f = new File(cgroupDir, "memory.reclaim");
        if (!f.exists()) return RESULT_UNSUPPORTED;

        long before = readLong(new File(cgroupDir, "memory.current"));
        boolean ok;

        if (needSwap) {
            // The "<bytes> swap" form is tried first. If that write fails, the plain byte count is
            // written instead.
            ok = writeReclaim(f, target + " swap");
            //  不支持 swap 参数时降级
            if (!ok) ok = writeReclaim(f, Long.toString(target));
        } else {
            ok = writeReclaim(f, Long.toString(target));
        }

        if (!ok) return RESULT_FAILED;

        long after = readLong(new File(cgroupDir, "memory.current"));
        // The result is the change in memory.current across the write, floored at zero. For
        // example, 500 MB before and 420 MB after gives 80 MB, and a rise gives 0. If either read
        // fails, the result is 0 even though the write succeeded.
        if (before >= 0 && after >= 0) return Math.max(0L, before - after);
        return 0L;
    }

    private static boolean writeReclaim(File f, String payload) {
        // Any IOException from opening or writing the file turns into false, and a newline is
        // appended to the payload.
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write((payload + "\n").getBytes(StandardCharsets.UTF_8));
            fos.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    //  内存总量
    public static long getTotalMemBytes() {
        // MemTotal is given in kB. "MemTotal: 7812345 kB" becomes 7812345 × 1024 = 7999841280
        // bytes. A missing or unparsable line gives 0.
        String s = readText(new File(MEMINFO));
        if (s == null) return 0L;
        for (String line : s.split("\n")) {
            if (line.startsWith("MemTotal:")) {
                String[] t = line.trim().split("\\s+");
                if (t.length >= 2) {
                    try {
                        return Long.parseLong(t[1]) * 1024L;
                    } catch (NumberFormatException ignored) {
                        return 0L;
                    }
                }
            }
        }
        return 0L;
    }

    //  在给定路径中查找第一个包含指定文件的目录
    public static String findCgroupDir(String fileName, String... searchPaths) {
        // Null paths are skipped. The result is the first path that contains fileName, or null.
        if (fileName == null || searchPaths == null) return null;
        for (String path : searchPaths) {
            if (path != null && new File(path, fileName).exists()) {
                return path;
            }
        }
        return null;
    }

    //  工具
    public static long readLong(File f) {
        // Only the first trimmed line is parsed. A missing file or non-numeric text gives -1,
        // which callers treat as unknown.
        String s = readText(f);
        if (s == null) return -1L;
        try {
            s = s.trim();
            int eol = s.indexOf('\n');
            if (eol >= 0) s = s.substring(0, eol).trim();
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    public static String readText(File f) {
        // Each line comes back terminated by '\n'. A missing file or a read error gives null.
        if (f == null || !f.exists()) return null;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            StringBuilder sb = new StringBuilder(64);
            String l;
            while ((l = r.readLine()) != null) sb.append(l).append('\n');
            return sb.toString();
        } catch (IOException e) {
            return null;
        }
    }
}
