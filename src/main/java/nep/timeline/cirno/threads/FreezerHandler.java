package nep.timeline.cirno.threads;

import android.os.Handler;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.services.FreezerService;

/** Delayed freezes, at most one queued per app; each runs FreezerService.freezer. */
public class FreezerHandler {
    private static final int MSG_FREEZE = 1;

    private static final Handler handler = new Handler(Handlers.create("CirnoFreezer").getLooper(), msg -> {
        if (msg.what == MSG_FREEZE && msg.obj instanceof AppRecord) {
            FreezerService.freezer((AppRecord) msg.obj);
        }
        return true;
    });

    /** Queues a freeze unless one is already queued for the app (the earlier one stays). */
    public static void sendFreezeMessage(AppRecord record, long delayMs) {
        if (record == null || handler.hasMessages(MSG_FREEZE, record)) return;
        handler.sendMessageDelayed(handler.obtainMessage(MSG_FREEZE, record), delayMs);
    }

    /** Queues a freeze whatever is queued: a queued one is replaced by this one. */
    public static void sendFreezeMessageIgnoreMessages(AppRecord record, long delayMs) {
        if (record == null) return;
        handler.removeMessages(MSG_FREEZE, record);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_FREEZE, record), delayMs);
    }

    public static void removeAppMessage(AppRecord record) {
        if (record == null) return;
        handler.removeMessages(MSG_FREEZE, record);
    }
}
