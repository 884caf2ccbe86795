package nep.timeline.cirno.hooks.android.audio;

import android.media.AudioPlaybackConfiguration;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.AppService;

/** 音频播放状态 Hook: 应用的播放器开始播放时标记 audio, 它的播放器全部停止后清除. */
public class AudioStateHook {
    /** Players now playing: player id (piid) to the uid that reported it. */
    static final Map<Integer, Integer> PLAYING = new ConcurrentHashMap<>();

    public AudioStateHook(ClassLoader classLoader) {
        try {
            Class<?> monitorClass = CakeReflection.findClassIfExists(
                "com.android.server.audio.PlaybackActivityMonitor", classLoader);
            if (monitorClass == null) {
                Log.w("找不到 PlaybackActivityMonitor, 音频状态 Hook 未安装");
                return;
            }

            Method playerEvent;
            Method releasePlayer;
            try {
                // playerEvent(piid, event, eventValue, binderUid), releasePlayer(piid, binderUid)
                playerEvent = monitorClass.getDeclaredMethod("playerEvent", int.class, int.class, int.class, int.class);
                releasePlayer = monitorClass.getDeclaredMethod("releasePlayer", int.class, int.class);
            } catch (NoSuchMethodException e) {
                Log.w("PlaybackActivityMonitor 没有找到 playerEvent / releasePlayer, 音频状态 Hook 未安装");
                return;
            }

            CakeHooker.hookBefore(playerEvent, param -> {
                Object[] args = param.getArgs();
                onPlayerEvent((Integer) args[0], (Integer) args[1], (Integer) args[3]);
            });
            // playerDeath also ends in releasePlayer when the player's app dies.
            CakeHooker.hookBefore(releasePlayer, param -> onStopped((Integer) param.getArgs()[0]));
            Log.i("音频状态 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装音频状态 Hook 失败, 异常:", throwable);
            Log.e("安装音频状态 Hook 失败", throwable);
        }
    }

    private static void onPlayerEvent(int piid, int event, int uid) {
        if (event == AudioPlaybackConfiguration.PLAYER_STATE_STARTED) {
            PLAYING.put(piid, uid);
            update(uid);
        } else if (event <= AudioPlaybackConfiguration.PLAYER_STATE_STOPPED) {
            // Released, idle, paused and stopped all end playback; the other events only update it.
            onStopped(piid);
        }
    }

    /** The player no longer plays; its app stays marked while another of its players plays. */
    static void onStopped(int piid) {
        Integer uid = PLAYING.remove(piid);
        if (uid != null) update(uid);
    }

    private static void update(int uid) {
        boolean playing = PLAYING.containsValue(uid);
        for (AppRecord record : AppService.getByUid(uid)) {
            record.getAppState().setAudio(playing);
        }
    }
}
