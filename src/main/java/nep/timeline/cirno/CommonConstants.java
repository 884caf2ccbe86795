/*
 * Answers two package-name questions: whether a name is in the Google family, by prefix or the
 * Play Store name, and whether it is in a fixed set of protected apps. A null name is false for
 * both.
 */
package nep.timeline.cirno;

import java.util.Set;

public class CommonConstants {
    /** 内置保护应用: 本应用与 root / 框架管理器, 冻结它们会让用户无法恢复. */
    private static final Set<String> WHITELIST_APPS = Set.of(
            BuildConfig.APPLICATION_ID,
            "com.topjohnwu.magisk",
            "me.weishu.kernelsu",
            "me.bmax.apatch",
            "org.lsposed.manager"
    );

    /** Google 系应用: com.google.android.* 与 Play 商店. */
    public static boolean isGoogleFamily(String packageName) {
        if (packageName == null) return false;
        // For example "com.google.android.gms" matches the prefix, but "com.google.ar.core" does
        // not.
        return packageName.startsWith("com.google.android.") || packageName.equals("com.android.vending");
    }

    public static boolean isWhitelistApps(String packageName) {
        return packageName != null && WHITELIST_APPS.contains(packageName);
    }
}
