/*
 * Brings up the module's hooks and services inside the process whose class loader is passed to
 * start. It starts the config file observer first. It then constructs one hook object per target,
 * grouped by area: freezer, ANR, signals, audio, location, input, network, alarms, broadcasts,
 * wake locks, activity and process tracking, binder, recorder, VPN and pending intents. Last, it
 * starts the binder, memory and runtime state services. The hook objects are never stored, so
 * whatever they do must happen in their constructors.
 */
package nep.timeline.cirno.master;

import android.os.Build;

import nep.timeline.cirno.configs.ConfigFileObserver;
import nep.timeline.cirno.hooks.android.activity.ActivityManagerServiceHook;
import nep.timeline.cirno.hooks.android.activity.ActivityStatsHook;
import nep.timeline.cirno.hooks.android.activity.ServiceStartHook;
import nep.timeline.cirno.hooks.android.alarms.AlarmManagerService;
import nep.timeline.cirno.hooks.android.anr.ANRErrorStateHook;
import nep.timeline.cirno.hooks.android.anr.ANRHelperHooks;
import nep.timeline.cirno.hooks.android.anr.ANRHook;
import nep.timeline.cirno.hooks.android.audio.AudioStateHook;
import nep.timeline.cirno.hooks.android.audio.PlayerBanHook;
import nep.timeline.cirno.hooks.android.audio.SendMediaButtonHook;
import nep.timeline.cirno.hooks.android.binder.HansKernelUnfreezeHook;
import nep.timeline.cirno.hooks.android.binder.MilletBinderTransHook;
import nep.timeline.cirno.hooks.android.broadcast.BroadcastDeliveryHook;
import nep.timeline.cirno.hooks.android.broadcast.BroadcastIntentHook;
import nep.timeline.cirno.hooks.android.broadcast.BroadcastSkipHook;
import nep.timeline.cirno.hooks.android.input.InputMethodManagerService;
import nep.timeline.cirno.hooks.android.intent.PendingIntentHook;
import nep.timeline.cirno.hooks.android.location.ListenerRegisterHook;
import nep.timeline.cirno.hooks.android.location.ListenerUnregisterHook;
import nep.timeline.cirno.hooks.android.network.NetworkManagerHook;
import nep.timeline.cirno.hooks.android.optimizer.CacheEnableFreezerHook;
import nep.timeline.cirno.hooks.android.optimizer.CacheUseFreezerHook;
import nep.timeline.cirno.hooks.android.process.ProcessAddHook;
import nep.timeline.cirno.hooks.android.process.ProcessRemoveHook;
import nep.timeline.cirno.hooks.android.recorder.RecorderEventHook;
import nep.timeline.cirno.hooks.android.recorder.ReleaseRecorderHook;
import nep.timeline.cirno.hooks.android.signal.SendSignalHook;
import nep.timeline.cirno.hooks.android.signal.SendSignalQuietHook;
import nep.timeline.cirno.hooks.android.vpn.VpnStateHook;
import nep.timeline.cirno.hooks.android.wakelock.WakeLockHook;
import nep.timeline.cirno.memory.MemoryService;
import nep.timeline.cirno.runtime.RuntimeStateService;
import nep.timeline.cirno.services.BinderService;

public class AndroidHooks {

    /**
     * Nothing here guards against a second call, so calling it again would construct every hook
     * object and another config observer.
     */
    public static void start(ClassLoader classLoader) {
        // The observer is started before any hook is constructed, so config changes are watched
        // from the outset.
        new ConfigFileObserver().startWatching();

        //Freezer
        new CacheEnableFreezerHook(classLoader);
        new CacheUseFreezerHook(classLoader);

        //ANR
        new ANRHook(classLoader);
        new ANRErrorStateHook(classLoader);
        new ANRHelperHooks(classLoader);

        // Signal kill
        new SendSignalHook(classLoader);
        new SendSignalQuietHook(classLoader);

        //Audio
        new AudioStateHook(classLoader);
        new PlayerBanHook(classLoader);
        new SendMediaButtonHook(classLoader);

        //Location
        new ListenerRegisterHook(classLoader);
        new ListenerUnregisterHook(classLoader);

        new InputMethodManagerService(classLoader);
        new NetworkManagerHook(classLoader);
        new AlarmManagerService(classLoader);
        new BroadcastIntentHook(classLoader);

        // Exactly one broadcast hook is installed: BroadcastDeliveryHook below Android 15 (API 35,
        // VANILLA_ICE_CREAM), and BroadcastSkipHook on Android 15 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            new BroadcastDeliveryHook(classLoader);
        } else {
            new BroadcastSkipHook(classLoader);
        }

        new WakeLockHook(classLoader);
        new ActivityManagerServiceHook(classLoader);
        new ActivityStatsHook(classLoader);
        new ServiceStartHook(classLoader);
        new ProcessAddHook(classLoader);
        new ProcessRemoveHook(classLoader);

        new HansKernelUnfreezeHook(classLoader);
        new MilletBinderTransHook(classLoader);

        new RecorderEventHook(classLoader);
        new ReleaseRecorderHook(classLoader);

        new VpnStateHook(classLoader);
        new PendingIntentHook(classLoader);

        // Unlike the hooks, BinderService starts through a static call that also receives the
        // class loader. The memory and runtime state services below start without it, after every
        // hook is constructed.
        BinderService.start(classLoader);

        //memory service
        MemoryService.start();

        //runtime state service
        RuntimeStateService.start();
    }
}
