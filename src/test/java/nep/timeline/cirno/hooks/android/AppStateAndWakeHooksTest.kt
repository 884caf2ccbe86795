/*
 * Installs the module's system_server hooks through StandInHost and drives them with host objects
 * built without constructors. Each test checks the app state, the freeze flag and the cgroup file
 * that the calls leave behind. setUp sets an empty XposedModule, constructs thirteen hook objects
 * and lays a cgroup tree in a temporary folder. tearDown drops queued freezes, clears the shared
 * records, the hook maps and the freeze hold, and unsets the module. call fills missing arguments
 * with zero, false or null and runs the hooked method through the host; the assertions read only
 * what the hooks did.
 */
package nep.timeline.cirno.hooks.android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.util.identity.CallerIdentity
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.net.NetworkInfo.DetailedState
import io.github.libxposed.api.StandInHost
import io.github.libxposed.api.XposedModule
import java.lang.reflect.Method
import nep.timeline.cirno.ModuleFixtures
import nep.timeline.cirno.ModuleFixtures.freezeFile
import nep.timeline.cirno.entity.AppRecord
import nep.timeline.cirno.framework.XposedInstance
import nep.timeline.cirno.hooks.android.audio.AudioStateHook
import nep.timeline.cirno.hooks.android.audio.PlayerBanHook
import nep.timeline.cirno.hooks.android.audio.SendMediaButtonHook
import nep.timeline.cirno.hooks.android.broadcast.BroadcastDeliveryHook
import nep.timeline.cirno.hooks.android.broadcast.BroadcastIntentHook
import nep.timeline.cirno.hooks.android.broadcast.BroadcastSkipHook
import nep.timeline.cirno.hooks.android.intent.PendingIntentHook
import nep.timeline.cirno.hooks.android.location.ListenerRegisterHook
import nep.timeline.cirno.hooks.android.location.ListenerUnregisterHook
import nep.timeline.cirno.hooks.android.recorder.RecorderEventHook
import nep.timeline.cirno.hooks.android.recorder.ReleaseRecorderHook
import nep.timeline.cirno.hooks.android.vpn.VpnStateHook
import nep.timeline.cirno.hooks.android.wakelock.WakeLockHook
import nep.timeline.cirno.memory.MemoryService
import nep.timeline.cirno.memory.MemorySettings
import nep.timeline.cirno.reflect.CakeReflection
import nep.timeline.cirno.services.AppService
import nep.timeline.cirno.services.FreezerService
import nep.timeline.cirno.threads.FreezerHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBinder

/**
 * Class names as on Android 15; Class.forName resolves them from the android-all jar the runner
 * loads.
 */
private const val PLAYBACK = "com.android.server.audio.PlaybackActivityMonitor"
private const val RECORDING = "com.android.server.audio.RecordingActivityMonitor"
private const val MEDIA = "com.android.server.media.MediaSessionRecord"
private const val REGISTRATION = "com.android.server.location.provider.LocationProviderManager\$LocationListenerRegistration"
private const val VPN = "com.android.server.connectivity.Vpn"
private const val WAKELOCK = "com.android.server.power.PowerManagerService\$WakeLock"
private const val AMS = "com.android.server.am.ActivityManagerService"
private const val SKIP_POLICY = "com.android.server.am.BroadcastSkipPolicy"
private const val PENDING = "com.android.server.am.PendingIntentRecord"

/**
 * The app-state hooks (audio, recording, location, VPN) and wake hooks (wake lock, media button,
 * pending intent, broadcasts) placed on android-all 15's system_server classes through the stand-in
 * host; each hooked call is made with the arguments system_server passes, on host objects made here.
 */
@RunWith(RobolectricTestRunner::class)
class AppStateAndWakeHooksTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val host = StandInHost()
    private val pkg = "com.example.player"
    /**
     * An app uid of 10000 or more. The temp root has no uid_1000/cgroup.freeze, so FrozenRW
     * searches apps/ first and finds the file ModuleFixtures wrote there.
     */
    private val uid = 10501
    private val pid = 5501

    @Before
    fun setUp() {
        XposedInstance.setModule(object : XposedModule(host, null) {})
        val loader = javaClass.classLoader!!
        // Constructing a hook installs it; the first test checks both the hooked methods and what
        // these constructors logged.
        AudioStateHook(loader); PlayerBanHook(loader); SendMediaButtonHook(loader)
        ListenerRegisterHook(loader); ListenerUnregisterHook(loader)
        RecorderEventHook(loader); ReleaseRecorderHook(loader)
        VpnStateHook(loader); WakeLockHook(loader); PendingIntentHook(loader)
        BroadcastIntentHook(loader); BroadcastDeliveryHook(loader); BroadcastSkipHook(loader)
        // Each test starts with the app's freeze file reading 0.
        ModuleFixtures.cgroups(tmp.root, uid, pid)
    }

    @After
    fun tearDown() {
        // Drops any delayed freeze still queued for the app on the freezer thread, so it cannot
        // run against the records reset below.
        AppService.get(pkg, 0)?.let { FreezerHandler.removeAppMessage(it) }
        ModuleFixtures.reset()
        XposedInstance.setModule(null)
        // These hook maps and the freeze hold are static and outlive a test, so each is cleared
        // for the next test.
        staticMap(AudioStateHook::class.java, "PLAYING").clear()
        staticMap(RecorderEventHook::class.java, "RECORDING").clear()
        staticMap(ListenerRegisterHook::class.java, "LISTENERS").clear()
        staticMap(FreezerService::class.java, "FREEZE_HOLD_UNTIL_MS").remove(pkg)
    }

    private fun staticMap(cls: Class<*>, name: String) =
        cls.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableMap<*, *>

    /** An object of a system_server class made without its constructor, with these fields set. */
    private fun hostObject(cls: String, vararg fields: Pair<String, Any?>): Any {
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null)
        // allocateInstance skips the constructor, so every field not set below keeps its default.
        val obj = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, Class.forName(cls))
        for ((name, value) in fields) CakeReflection.findField(obj.javaClass, name).set(obj, value)
        return obj
    }

    /**
     * Among the overloads with this name that pick accepts, takes the one with the most
     * parameters; maxBy throws when none match.
     */
    private fun method(cls: String, name: String, pick: (Method) -> Boolean = { true }) =
        Class.forName(cls).declaredMethods.filter { it.name == name && pick(it) }.maxBy { it.parameterCount }

    /**
     * The hooked call, as system_server makes it, with these first arguments and defaults for the
     * rest. The original then runs on a bare host object; its own failure there is not under test.
     */
    private fun call(m: Method, thisObject: Any?, vararg first: Any?): Any? {
        // Supplied arguments come first, then 0, false or 0L for int, boolean and long parameters,
        // and null for the rest.
        val args = Array(m.parameterCount) { i ->
            if (i < first.size) first[i] else when (m.parameterTypes[i]) {
                Int::class.javaPrimitiveType -> 0
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }
        // runCatching swallows any exception, so a failing original yields null.
        return runCatching { host.invoke(m, thisObject, *args) }.getOrNull()
    }

    /**
     * Calls the private MemoryService.isReclaimable with default MemorySettings.
     */
    private fun reclaimable(app: AppRecord) = MemoryService::class.java
        .getDeclaredMethod("isReclaimable", AppRecord::class.java, MemorySettings::class.java)
        .apply { isAccessible = true }.invoke(null, app, MemorySettings()) as Boolean

    /**
     * Checks both the record's flag and what FrozenRW wrote: 1 when frozen, 0 when thawed.
     */
    private fun assertFrozen(app: AppRecord, frozen: Boolean) {
        assertEquals(frozen, app.isFrozen)
        assertEquals(if (frozen) "1" else "0", freezeFile(tmp.root, uid, pid).readText())
    }

    @Test
    fun hooksAreInstalledOnAndroid15ClassesAndTheLegacyDeliveryHookIsSkipped() {
        val hooked = listOf(
            PLAYBACK to "playerEvent", PLAYBACK to "releasePlayer", PLAYBACK to "checkBanPlayer",
            MEDIA to "sendMediaButton", REGISTRATION to "onRegister", REGISTRATION to "onUnregister",
            RECORDING to "recorderEvent", RECORDING to "releaseRecorder", VPN to "updateState",
            WAKELOCK to "setDisabled", AMS to "broadcastIntentLocked", SKIP_POLICY to "shouldSkipMessage",
            PENDING to "sendInner",
        )
        for ((cls, name) in hooked) {
            // The failure message names the class and method that lacks a hook.
            assertTrue("$cls.$name", Class.forName(cls).declaredMethods.any { it.name == name && host.isHooked(it) })
        }
        assertEquals(12, host.logs.count { it.contains("安装成功") })
        // Android 15 has only the modern broadcast queue.
        assertTrue(host.logs.any { it.contains("没有找到 deliverToRegisteredReceiverLocked") })
    }

    @Test
    fun playingAppIsNotFrozenNorReclaimedWhileKeepAudioUntilItsPlayersStopOrAreBanned() {
        val app = ModuleFixtures.startApp(pkg, uid, pkg to pid)
        val monitor = hostObject(PLAYBACK)
        val playerEvent = method(PLAYBACK, "playerEvent")
        // playerEvent(piid, event, eventValue, binderUid) from the app's players 1 and 2.
        call(playerEvent, monitor, 1, AudioPlaybackConfiguration.PLAYER_STATE_STARTED, 0, uid)
        call(playerEvent, monitor, 2, AudioPlaybackConfiguration.PLAYER_STATE_STARTED, 0, uid)
        call(playerEvent, monitor, 1, AudioPlaybackConfiguration.PLAYER_STATE_PAUSED, 0, uid)
        assertTrue(app.appState.isAudio)

        FreezerService.freezer(app)
        // The playing app is neither frozen nor reclaimable, and its file still reads 0.
        assertFrozen(app, false)
        assertFalse(reclaimable(app))

        // The system bans the cached app's audio and pauses player 2.
        val player = hostObject(AudioPlaybackConfiguration::class.java.name, "mPlayerIId" to 2, "mClientUid" to uid)
        // checkBanPlayer(player, uid) with player 2's id and this uid; the ban removes the app's
        // last playing player.
        call(method(PLAYBACK, "checkBanPlayer"), monitor, player, uid)
        assertFalse(app.appState.isAudio)

        FreezerService.freezer(app)
        // With nothing playing, the same freezer call now writes 1.
        assertFrozen(app, true)
        assertTrue(reclaimable(app))
    }

    @Test
    fun recordingLocationAndVpnLastAsLongAsTheirSessions() {
        val state = ModuleFixtures.startApp(pkg, uid, pkg to pid).appState

        // The app's binder call starts recorder 7; its release comes from the death handler.
        val recorders = hostObject(RECORDING)
        // recorderEvent is credited to the binder's calling uid, which is set to the app's uid
        // here.
        ShadowBinder.setCallingUid(uid)
        call(method(RECORDING, "recorderEvent"), recorders, 7, AudioManager.RECORDER_STATE_STARTED)
        assertTrue(state.isRecording)
        // The release arrives with the system uid 1000 and still clears the state, so recorder 7
        // is matched by its id.
        ShadowBinder.setCallingUid(1000)
        call(method(RECORDING, "releaseRecorder"), recorders, 7)
        assertFalse(state.isRecording)

        val first = hostObject(REGISTRATION, "mIdentity" to CallerIdentity.forTest(uid, pid, pkg, null))
        val second = hostObject(REGISTRATION, "mIdentity" to CallerIdentity.forTest(uid, pid, pkg, null))
        // Two registrations: location stays on until the second one is unregistered.
        call(method(REGISTRATION, "onRegister"), first)
        call(method(REGISTRATION, "onRegister"), second)
        call(method(REGISTRATION, "onUnregister"), first)
        assertTrue(state.isLocation)
        call(method(REGISTRATION, "onUnregister"), second)
        assertFalse(state.isLocation)

        val vpn = hostObject(VPN, "mOwnerUID" to uid)
        call(method(VPN, "updateState"), vpn, DetailedState.CONNECTED, "agentConnect")
        // A reconnecting state after CONNECTED keeps isVpn; only DISCONNECTED clears it.
        call(method(VPN, "updateState"), vpn, DetailedState.CONNECTING, "reconnect")
        assertTrue(state.isVpn)
        call(method(VPN, "updateState"), vpn, DetailedState.DISCONNECTED, "agentDisconnect")
        assertFalse(state.isVpn)
    }

    @Test
    fun frozenAppKeepsItsWakeLocksDisabledAndBroadcastsSkippedUntilWokenBySessionsIntentsOrPush() {
        val app = ModuleFixtures.startApp(pkg, uid, pkg to pid)
        FreezerService.freezer(app)
        assertFrozen(app, true)

        val wakeLock = hostObject(WAKELOCK, "mOwnerUid" to uid)
        val setDisabled = method(WAKELOCK, "setDisabled")
        // Asked to enable the frozen app's wake lock, the lock ends up disabled: mDisabled is true
        // after the call.
        call(setDisabled, wakeLock, false)
        assertTrue(CakeReflection.getBooleanField(wakeLock, "mDisabled"))

        val policy = hostObject(SKIP_POLICY)
        // The overload whose second parameter is Object, which takes both a BroadcastFilter and a
        // ResolveInfo.
        val shouldSkip = method(SKIP_POLICY, "shouldSkipMessage") { it.parameterTypes[1] == Any::class.java }
        // The registered receiver's process is the host ProcessRecord behind the app's first
        // process.
        val receivers = hostObject("com.android.server.am.ReceiverList", "app" to app.processRecords[0].instance)
        // Both a registered and a manifest receiver of the frozen app get a non-null result, which
        // the test takes as skipped.
        assertNotNull(call(shouldSkip, policy, null, hostObject("com.android.server.am.BroadcastFilter", "receiverList" to receivers)))
        val manifestReceiver = ResolveInfo().apply { activityInfo = ActivityInfo().apply { applicationInfo = app.applicationInfo } }
        assertNotNull(call(shouldSkip, policy, null, manifestReceiver))

        // A media button sent to the app's session thaws the app.
        call(method(MEDIA, "sendMediaButton"), hostObject(MEDIA, "mPackageName" to pkg, "mUserId" to 0))
        assertFrozen(app, false)

        FreezerService.freezer(app)
        val key = hostObject("$PENDING\$Key", "packageName" to pkg, "userId" to 0)
        // Sending a pending intent keyed to the app and user 0 thaws the app.
        call(method(PENDING, "sendInner"), hostObject(PENDING, "key" to key))
        assertFrozen(app, false)

        FreezerService.freezer(app)
        val broadcastIntentLocked = method(AMS, "broadcastIntentLocked")
        // The intent is the fourth argument. A targeted time tick leaves the app frozen, while a
        // c2dm RECEIVE push thaws it.
        call(broadcastIntentLocked, null, null, null, null, Intent(Intent.ACTION_TIME_TICK).setPackage(pkg))
        assertFrozen(app, true)
        call(broadcastIntentLocked, null, null, null, null, Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(pkg))
        assertFrozen(app, false)

        // Thawed, its wake lock may be enabled again.
        call(setDisabled, wakeLock, false)
        assertFalse(CakeReflection.getBooleanField(wakeLock, "mDisabled"))
    }
}
