/*
 * Recognizes push-message intents by their action string and finds the package an intent targets.
 * isPushAction tries a suffix rule, an exact-match list and two prefix rules in turn, returning
 * true at the first hit; packageOf prefers an explicit component over the package field.
 */
package nep.timeline.cirno.utils;

import android.content.ComponentName;
import android.content.Intent;

public final class PushUtils {
    public static final long PUSH_HOLD_MS = 15_000L;

    private static final String[] PUSH_ACTIONS = {
            "com.google.android.c2dm.intent.RECEIVE",
            "com.google.android.c2dm.intent.REGISTRATION",
            "com.google.android.intent.action.GCM_RECONNECT",
            "com.google.android.gms.gcm.ACTION_TASK_READY",
            "org.unifiedpush.android.connector.MESSAGE",
            "com.meizu.flyme.push.intent.MESSAGE",
            "com.huawei.android.push.intent.RECEIVE",
            "com.huawei.intent.action.PUSH",
            "com.xiaomi.mipush.RECEIVE_MESSAGE",
            "com.xiaomi.mipush.MESSAGE_ARRIVED",
            "com.vivo.pushclient.action.RECEIVE",
            "com.oppo.push.intent.MESSAGE",
            "com.igexin.sdk.action.pushmanager"
    };

    private PushUtils() {
    }

    public static boolean isPushAction(String action) {
        if (action == null || action.isEmpty()) {
            return false;
        }
        // The suffix test accepts the c2dm RECEIVE action under any leading namespace, not just
        // the Google one.
        if (action.endsWith(".android.c2dm.intent.RECEIVE")) {
            return true;
        }
        for (String candidate : PUSH_ACTIONS) {
            if (candidate.equals(action)) {
                return true;
            }
        }
        // Prefix fallbacks catch unlisted c2dm and Firebase messaging actions.
        return action.startsWith("com.google.android.c2dm.intent.") ||
                action.startsWith("com.google.firebase.messaging.");
    }

    public static String packageOf(Intent intent) {
        if (intent == null) {
            return null;
        }
        ComponentName component = intent.getComponent();
        // An explicit component's package wins; null results when neither component nor package is
        // set.
        return component != null ? component.getPackageName() : intent.getPackage();
    }
}
