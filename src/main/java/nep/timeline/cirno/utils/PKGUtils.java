/*
 * Reads a user id out of a uid and tests whether an app carries either system flag.
 */
package nep.timeline.cirno.utils;

import android.content.pm.ApplicationInfo;
import android.os.UserHandle;

public class PKGUtils {
    public static int getUserId(int uid) {
        // With a range of 100000, uid 1010501 gives user 10.
        return uid / UserHandle.PER_USER_RANGE;
    }

    /** 系统应用及其更新版本都算系统应用. */
    public static boolean isSystemApp(ApplicationInfo info) {
        return info != null && (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }
}
