package nep.timeline.cirno.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import nep.timeline.cirno.log.Log;

/**
 * Freezes and thaws one process through cgroup v2: writes 1 or 0 to
 * uid_<uid>/pid_<pid>/cgroup.freeze. The uid directory is searched as CgroupMemory searches it.
 */
public class FrozenRW {
    /** cgroup v2 root; tests point it at a folder of their own. */
    static String cgroupRoot = "/sys/fs/cgroup";

    public static boolean frozen(int uid, int pid) {
        return write(uid, pid, "1");
    }

    public static boolean thaw(int uid, int pid) {
        return write(uid, pid, "0");
    }

    private static boolean write(int uid, int pid, String value) {
        File file = findFreezeFile(uid, pid);
        if (file == null) {
            Log.w("找不到进程的 cgroup.freeze: uid=" + uid + " pid=" + pid);
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.w("写入 " + file + " 失败: " + e);
            return false;
        }
    }

    private static File findFreezeFile(int uid, int pid) {
        String root = cgroupRoot;
        // uid_1000/cgroup.freeze 不存在 => system 与 app 的 cgroup 相互分离
        boolean isolated = !new File(root + "/uid_1000/cgroup.freeze").exists();
        String bucket = root + (uid < 10000 ? "/system" : "/apps");
        String other = root + (uid < 10000 ? "/apps" : "/system");
        String[] candidates = isolated
                ? new String[]{bucket, other, root}
                : new String[]{root, bucket, other};
        for (String dir : candidates) {
            File file = new File(dir + "/uid_" + uid + "/pid_" + pid, "cgroup.freeze");
            if (file.exists()) return file;
        }
        return null;
    }
}
