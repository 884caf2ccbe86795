/*
 * Keeps AudioStateHook's playback record in step when PlaybackActivityMonitor.checkBanPlayer is
 * called with a player and a uid. Before the original runs, a player whose client uid equals that
 * uid is passed to AudioStateHook.onStopped by its player interface id. That call drops the player
 * from PLAYING and recomputes the uid's audio flag. The original method still runs.
 */
package nep.timeline.cirno.hooks.android.audio;

import android.media.AudioPlaybackConfiguration;

import java.lang.reflect.Method;

import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;

/**
 * 播放器封禁 Hook: 系统封禁缓存应用的音频时会暂停它的播放器, 被封禁的播放器不再算作播放中.
 */
public class PlayerBanHook {

    public PlayerBanHook(ClassLoader classLoader) {
        try {
            Class<?> monitorClass = CakeReflection.findClassIfExists(
                "com.android.server.audio.PlaybackActivityMonitor", classLoader);
            if (monitorClass == null) {
                Log.w("找不到 PlaybackActivityMonitor, 播放器封禁 Hook 未安装");
                return;
            }

            Method checkBanPlayer;
            try {
                checkBanPlayer = monitorClass.getDeclaredMethod("checkBanPlayer", AudioPlaybackConfiguration.class, int.class);
            } catch (NoSuchMethodException e) {
                Log.w("PlaybackActivityMonitor 没有找到 checkBanPlayer, 播放器封禁 Hook 未安装");
                return;
            }

            CakeHooker.hookBefore(checkBanPlayer, param -> {
                Object[] args = param.getArgs();
                AudioPlaybackConfiguration player = (AudioPlaybackConfiguration) args[0];
                // The original pauses the player only when it belongs to the banned uid.
                if (player != null && player.getClientUid() == (Integer) args[1]) {
                    // Example: for banned uid 10123, a player of client uid 10123 is cleared,
                    // while a player of uid 10200 is left as it is.
                    AudioStateHook.onStopped(player.getPlayerInterfaceId());
                }
            });
            Log.i("播放器封禁 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装播放器封禁 Hook 失败, 异常:", throwable);
            Log.e("安装播放器封禁 Hook 失败", throwable);
        }
    }
}
