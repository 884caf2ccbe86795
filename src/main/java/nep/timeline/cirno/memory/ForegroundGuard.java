/*
 * Caps the memory use of the foreground cgroup by writing memory.high as a fraction of MemTotal,
 * and later puts the previous value back. apply locates a cgroup directory once and computes the
 * limit; on first use it leaves alone a stricter value it finds, and otherwise remembers the
 * existing value, writes the new one and saves both in a small state file. restore reads that
 * file, so it can undo a write made before a restart. originalValue and appliedLimit are the state
 * shared by the two calls: a live value that differs from appliedLimit is taken as an outside
 * change, and the record is dropped rather than overwriting it. The public methods are
 * synchronized on the class, so apply and restore never interleave.
 */
package nep.timeline.cirno.memory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import nep.timeline.cirno.GlobalVars;
import nep.timeline.cirno.log.Log;

/**
 * 前台应用内存压制 (memory.high)。
 * <p>
 * 给前台相关 cgroup (top-app / foreground) 设一个相对 MemTotal 比例的内存用量上限。
 * <p>
 * 安全设计:
 * <ul>
 *   <li>不支持 memory.high 的内核直接跳过, 不影响其他功能。</li>
 *   <li>memory.high 是软限制, 只触发回收。</li>
 *   <li>首次生效时记录写入前的原值, restore() 时写回。</li>
 *   <li>若检测到其他程序改过 memory.high, 放弃恢复以免覆盖第三方设置。</li>
 * </ul>
 */
public class ForegroundGuard {

    /** 可写入 memory.high 的 cgroup 目录候选列表, 覆盖不同 ROM 的路径变体。 */
    private static final String[] CANDIDATE_DIRS = {
            "/sys/fs/cgroup/top-app",
            "/sys/fs/cgroup/foreground",
            "/sys/fs/cgroup/apps/top-app",
            "/sys/fs/cgroup/apps/foreground",
            "/sys/fs/cgroup/system/top-app",
            "/sys/fs/cgroup/uid_1000/top-app",
    };

    /** 原值记录文件, 用于重启后仍能恢复原值, 避免把原本非默认的值覆盖成 max。 */
    private static final String STATE_FILE = GlobalVars.CONFIG_DIR + "/foreground_guard.orig";

    /** 是否已经尝试过定位 cgroup 目录, 失败/成功都只做一次。 */
    private static boolean resolved = false;
    /** 解析到的 cgroup 目录, 不为 null 时才真正生效。 */
    private static String cgroupDir;

    /** 不支持时的告警只打印一次。 */
    private static boolean unsupportedLogged = false;
    /**
     * Logs the "ROM already stricter" skip once, though the skip itself happens on every apply
     * that sees a stricter value.
     */
    private static boolean romStricterLogged = false;
    /**
     * Only the first apply failure reason is ever logged; later failures return silently.
     */
    private static boolean writeFailedLogged = false;
    /**
     * Holds the exception text of the last failed write, which logWriteFailed appends and then
     * clears; a failed write in restore also leaves its text here.
     */
    private static String lastWriteError;

    /**
     * 记住写入 memory.high 前的原值。null 表示尚未记录 (从未成功写过)。
     * restore() 会按此值还原; 若当前值被外部修改过则放弃恢复。
     */
    private static String originalValue;
    /** 我们上一次写入的值; 用于检测外部是否改过 memory.high。-1 表示从未写入。 */
    private static long appliedLimit = -1L;
    /** 只读取一次原值记录文件。 */
    private static boolean stateLoaded;

    /**
     * 512MB 硬下限, 防止把 memory.high 写成过小的值。
     */
    private static final long MIN_LIMIT_BYTES = 512L * 1024 * 1024;

    /** 恢复失败告警的最小间隔。 */
    private static final long RESTORE_RETRY_MS = 60_000L;
    /**
     * Time of the last restore warning; the starting value 0 lets the first failure log at once.
     */
    private static long lastRestoreWarnMs = 0L;

    private ForegroundGuard() {
    }

    /**
     * 是否找到支持 memory.high 的 cgroup 目录 (目录只解析一次)。
     */
    public static synchronized boolean isSupported() {
        return resolveDir() != null;
    }

    /**
     * 依据总内存与配置百分比计算 memory.high 阈值并写入。
     *
     * @param percent 0.0~1.0, 比例 * MemTotal 即为候选阈值
     */
    public static synchronized void apply(double percent) {
        String dir = resolveDir();
        if (dir == null) return;

        long memTotal = CgroupMemory.getTotalMemBytes();
        // Zero or negative means MemTotal could not be read.
        if (memTotal <= 0L) {
            logWriteFailed("读不到 /proc/meminfo MemTotal");
            return;
        }
        // Example: MemTotal 8589934592 (8 GiB) at percent 0.5 gives 4294967296, while percent 0.05
        // gives 429496729, which is below the 512 MB floor, so nothing is written.
        long limit = (long) (memTotal * percent);
        /* 硬下限: 候选值低于 512MB 直接拒绝, 避免把 memory.high 写到会让系统 / 前台应用
           无法工作的极小值。 */
        if (limit < MIN_LIMIT_BYTES) {
            logWriteFailed("计算出的上限小于 512MB, 已拒绝写入");
            return;
        }

        File file = new File(dir, "memory.high");
        // A read failure aborts before any state is loaded or changed.
        String current = readLimit(file);
        if (current == null) {
            logWriteFailed("读取 memory.high 失败");
            return;
        }
        // Loaded here so that a record written before a restart is checked against the live value.
        loadState();

        /* 若当前 memory.high 不是我们之前写入的值, 说明被外部改过, 丢弃原值记录。 */
        if (originalValue != null && appliedLimit > 0L) {
            // "max" parses to -1 and never equals a positive appliedLimit, so a file reset to max
            // also counts as an outside change.
            long cur = parseLimit(current);
            if (cur != appliedLimit) {
                Log.i("前台压制: memory.high 被外部修改为 " + current + ", 丢弃旧的原值记录");
                clearState();
            }
        }

        /* 首次生效: 如果当前已有更严格的 memory.high (例如 ROM 自带的前台内存策略),
           直接跳过, 避免把它放宽。 */
        if (originalValue == null) {
            long curLimit = parseLimit(current);
            // Example with a 4294967296 limit: a current value of 3221225472 is kept and nothing
            // is recorded, while "max" (parsed as -1) is replaced and saved as the original.
            if (curLimit > 0L && curLimit <= limit) {
                /* ROM 已经设置了更严格或相同的上限, 保护它: 既不写新值, 也不记录原值 */
                appliedLimit = -1L;
                if (!romStricterLogged) {
                    romStricterLogged = true;
                    Log.i("前台压制: ROM 已设置更严格的 memory.high=" + current + ", 跳过");
                }
                return;
            }
            /* 首次生效: 记录原值 (此处可能是 max 或外部放宽的更大值, 需要持久化) */
            originalValue = current;
        }

        // Skips rewriting an unchanged value; after a failed first write, originalValue stays in
        // memory with appliedLimit still -1, so the next apply retries the write.
        if (limit == appliedLimit) return;
        if (!writeValue(file, Long.toString(limit))) {
            logWriteFailed("写入 " + file + " 失败");
            return;
        }
        /* 只有真正写入成功后才更新已生效标记和状态文件。 */
        appliedLimit = limit;
        // The file now holds the original and the limit just written, for example original=max and
        // applied=4294967296.
        saveState();
        Log.i("前台压制已启用: " + dir + "/memory.high = " + limit
                + " (" + formatPercent(percent) + " of "
                + formatBytes(memTotal) + "), 原值=" + originalValue);
    }

    /**
     * 恢复 memory.high 为首次记录的原值。
     * 若当前值已被外部改过则放弃恢复 (不覆盖第三方设置)。
     */
    public static synchronized void restore() {
        loadState();
        /* 既无原值记录也从未写入过, 无需恢复。 */
        if (originalValue == null && appliedLimit < 0L) return;
        String dir = resolveDir();
        if (dir == null) return;

        File file = new File(dir, "memory.high");
        String current = readLimit(file);
        if (current == null) {
            // On a read or write failure, the record is kept so that restore can be called again;
            // only the warnings are rate-limited.
            warnRestoreRetry("暂时读不到 memory.high");
            return;
        }
        long curLimit = parseLimit(current);
        /* 仅在 appliedLimit > 0 时检查外部修改: appliedLimit = -1 表示之前因 ROM 更严格
           而跳过写入, 不应在停止时尝试恢复。 */
        if (appliedLimit > 0L && curLimit != appliedLimit) {
            Log.i("前台压制: memory.high 已被外部修改为 " + current + ", 不再恢复");
            clearState();
            return;
        }
        /* 只有确实写入过且有原值记录时才写回原值。 */
        if (originalValue != null && appliedLimit > 0L) {
            /* 校验保存的原值格式, 防范异常状态文件写入。 */
            if (!isValidOriginalValue(originalValue)) {
                // Checked here as well as in loadState, because originalValue may have come from a
                // live read in this run rather than from the file.
                Log.w("前台压制: 保存的原值 \"" + originalValue + "\" 非法, 已丢弃状态文件");
                clearState();
                return;
            }
            if (!writeValue(file, originalValue)) {
                warnRestoreRetry("恢复写入失败 (" + file + " = " + originalValue + ")");
                return;
            }
            Log.i("前台压制已恢复: " + file + " = " + originalValue);
        }
        // Reached after a successful write-back, or when there was nothing to write (no positive
        // appliedLimit or no original), and drops the record in both cases.
        clearState();
    }

    /**
     * 定位可用的 cgroup 目录 (含 memory.high), 结果只缓存一次。
     */
    private static String resolveDir() {
        // The directory search runs once per process; a miss is cached as null, and every later
        // apply or restore returns early.
        if (resolved) return cgroupDir;
        resolved = true;

        /* 在候选目录中查找含 memory.high 的目录。 */
        cgroupDir = CgroupMemory.findCgroupDir("memory.high", CANDIDATE_DIRS);
        if (cgroupDir == null && !unsupportedLogged) {
            unsupportedLogged = true;
            Log.w("当前内核没有 top-app/foreground 的 memory.high 接口, 前台内存压制已跳过");
        }
        return cgroupDir;
    }

    private static String readLimit(File file) {
        String raw = CgroupMemory.readText(file);
        if (raw == null) return null;
        String v = raw.trim();
        // An empty file is read as "max"; when there are several lines, only the first is kept.
        if (v.isEmpty()) return "max";
        int nl = v.indexOf('\n');
        if (nl >= 0) v = v.substring(0, nl).trim();
        return v;
    }

    private static void warnRestoreRetry(String reason) {
        long now = System.currentTimeMillis();
        // A warning within 60 s of the previous one is dropped; the retry itself is not limited.
        if (now - lastRestoreWarnMs < RESTORE_RETRY_MS) {
            return;
        }
        lastRestoreWarnMs = now;
        Log.w("前台压制恢复暂未成功, 保留原值记录稍后重试: " + reason);
    }

    /** 读取原值保存文件。original 为空时视为 max。 */
    private static void loadState() {
        // The file is read only on the first call; after that the in-memory fields are the source
        // of truth, kept in step with the file by saveState and clearState.
        if (stateLoaded) return;
        stateLoaded = true;
        String raw = CgroupMemory.readText(new File(STATE_FILE));
        if (raw == null) return;
        // Lines other than original= and applied= are ignored, and a later duplicate key
        // overwrites an earlier one.
        for (String line : raw.split("\n")) {
            line = line.trim();
            if (line.startsWith("original=")) {
                originalValue = line.substring("original=".length()).trim();
            } else if (line.startsWith("applied=")) {
                try {
                    appliedLimit = Long.parseLong(line.substring("applied=".length()).trim());
                } catch (NumberFormatException e) {
                    appliedLimit = -1L;
                }
            }
        }
        // "original=" with nothing after it is read as "max".
        if (originalValue != null && originalValue.isEmpty()) originalValue = "max";
        /* 完整性校验: 校验 original 值合法性。文件被单独篡改/截断时丢弃状态,
           避免 restore() 被用来写入异常值。appliedLimit 若不在安全范围也同理丢弃。 */
        if (originalValue != null && !isValidOriginalValue(originalValue)) {
            Log.w("前台压制: 状态文件内容非法 (original=" + originalValue + "), 已丢弃");
            originalValue = null;
            appliedLimit = -1L;
            deleteStateFile();
            return;
        }
        // A positive applied value below 512 MB is rejected just like a bad original; zero or
        // negative values are left as they are.
        if (appliedLimit > 0L && appliedLimit < MIN_LIMIT_BYTES) {
            Log.w("前台压制: 状态文件记录的写入值异常 (" + appliedLimit + "), 已丢弃");
            originalValue = null;
            appliedLimit = -1L;
            deleteStateFile();
        }
    }

    /**
     * 校验原值是否为合法的 memory.high 初始值。
     * 合法: "max" (默认, 无限制) 或数字形式且 >= MIN_LIMIT_BYTES。
     * 同时过滤外置篡改或损坏的状态文件。
     */
    private static boolean isValidOriginalValue(String val) {
        if (val == null) return false;
        val = val.trim();
        // Example: "max" and "536870912" pass, while "536870911", "" and "100M" fail.
        if ("max".equals(val)) return true;
        try {
            long parsed = Long.parseLong(val);
            return parsed >= MIN_LIMIT_BYTES;
        } catch (NumberFormatException ignore) {
        }
        return false;
    }

    /** 保存原值与写入值。 */
    private static void saveState() {
        // An incomplete record is deleted instead of written, since there is nothing worth
        // restoring.
        if (originalValue == null || appliedLimit < 0L) {
            clearState();
            return;
        }
        File stateFile = new File(STATE_FILE);
        // Writing to a .tmp file and renaming it keeps a half-written state file from replacing
        // the old one; if the rename fails, the file is written in place.
        File tmp = new File(STATE_FILE + ".tmp");
        try {
            File parent = stateFile.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(("original=" + originalValue + "\napplied=" + appliedLimit + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            if (!tmp.renameTo(stateFile)) {
                try (FileOutputStream out = new FileOutputStream(stateFile)) {
                    out.write(("original=" + originalValue + "\napplied=" + appliedLimit + "\n")
                            .getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException e) {
            Log.w("保存前台压制原值失败: " + e);
        } finally {
            // Removes the temporary file whatever happened, including after a failed rename.
            if (tmp.exists()) tmp.delete();
        }
    }

    /**
     * Forgets both values and deletes the file, so the next apply treats the live value as a fresh
     * original.
     */
    private static void clearState() {
        originalValue = null;
        appliedLimit = -1L;
        deleteStateFile();
    }

    private static void deleteStateFile() {
        try {
            File f = new File(STATE_FILE);
            // A missing file is not an error; only a failed delete is logged.
            if (f.exists() && !f.delete()) {
                Log.w("删除前台压制状态文件失败: " + STATE_FILE);
            }
        } catch (Throwable ignore) {
        }
    }

    private static boolean writeValue(File file, String value) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write((value + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            // The exception text is kept for logWriteFailed to append to its single warning.
            lastWriteError = e.toString();
            return false;
        }
    }

    private static void logWriteFailed(String reason) {
        if (writeFailedLogged) return;
        writeFailedLogged = true;
        Log.w("前台内存压制不可用: " + reason
                + (lastWriteError == null ? "" : " (" + lastWriteError + ")"));
        lastWriteError = null;
    }

    private static long parseLimit(String v) {
        if (v == null) return -1L;
        v = v.trim();
        // Anything that isn't a plain number, including "max", maps to -1, which callers treat as
        // no limit.
        if (v.isEmpty() || "max".equals(v)) return -1L;
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException ignore) {
            return -1L;
        }
    }

    private static String formatPercent(double p) {
        // Example: 0.5 prints as "50%".
        return String.format(Locale.US, "%.0f%%", p * 100.0);
    }

    private static String formatBytes(long bytes) {
        // Example: 8589934592 bytes prints as "8.0GB".
        return String.format(Locale.US, "%.1fGB", bytes / (1024.0 * 1024.0 * 1024.0));
    }
}
