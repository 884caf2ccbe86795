/*
 * Installs every hook of the module on the system_server classes this classpath loads, then calls
 * each hooked method through host.invoke on host objects and checks what the hook did to the
 * module's shared services. setUp registers a module built on the host, installs the hooks with
 * the test loader, and writes cgroup files for one uid and pid so freeze state can be read back
 * from disk. Tests share static state in AppService, the service singletons, InputMethodData and
 * ActivityStatsHook's ACTIVITIES map, and tearDown clears all of it. FreezerHandler messages are
 * dropped first, while AppService still lists the apps they belong to.
 */
package nep.timeline.cirno.hooks.android

import android.app.usage.UsageEvents
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.INetd
import android.net.UidRangeParcel
import android.os.Binder
import android.util.SparseArray
import android.view.inputmethod.InputMethodInfo
import io.github.libxposed.api.StandInHost
import io.github.libxposed.api.XposedModule
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.URLClassLoader
import java.time.Duration
import javax.tools.ToolProvider
import nep.timeline.cirno.ModuleFixtures
import nep.timeline.cirno.ModuleFixtures.freezeFile
import nep.timeline.cirno.entity.AppRecord
import nep.timeline.cirno.framework.XposedInstance
import nep.timeline.cirno.hooks.android.activity.ActivityManagerServiceHook
import nep.timeline.cirno.hooks.android.activity.ActivityStatsHook
import nep.timeline.cirno.hooks.android.alarms.AlarmManagerService
import nep.timeline.cirno.hooks.android.anr.ANRErrorStateHook
import nep.timeline.cirno.hooks.android.anr.ANRHelperHooks
import nep.timeline.cirno.hooks.android.anr.ANRHook
import nep.timeline.cirno.hooks.android.binder.HansKernelUnfreezeHook
import nep.timeline.cirno.hooks.android.binder.MilletBinderTransHook
import nep.timeline.cirno.hooks.android.input.InputMethodManagerService
import nep.timeline.cirno.hooks.android.network.NetworkManagerHook
import nep.timeline.cirno.hooks.android.optimizer.CacheEnableFreezerHook
import nep.timeline.cirno.hooks.android.optimizer.CacheUseFreezerHook
import nep.timeline.cirno.hooks.android.process.ProcessAddHook
import nep.timeline.cirno.hooks.android.process.ProcessRemoveHook
import nep.timeline.cirno.hooks.android.signal.SendSignalHook
import nep.timeline.cirno.hooks.android.signal.SendSignalQuietHook
import nep.timeline.cirno.reflect.CakeReflection
import nep.timeline.cirno.services.ActivityManagerService
import nep.timeline.cirno.services.AppService
import nep.timeline.cirno.services.CachedAppOptimizer
import nep.timeline.cirno.services.FreezerService
import nep.timeline.cirno.services.NetworkManagementService
import nep.timeline.cirno.services.ProcessService
import nep.timeline.cirno.threads.FreezerHandler
import nep.timeline.cirno.utils.ForceAppStandbyListener
import nep.timeline.cirno.utils.InputMethodData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

private const val AMS = "com.android.server.am.ActivityManagerService"
private const val PROCESS_LIST = "com.android.server.am.ProcessList"
private const val OPTIMIZER = "com.android.server.am.CachedAppOptimizer"
private const val ANR_HELPER = "com.android.server.am.AnrHelper"
private const val ERROR_STATE = "com.android.server.am.ProcessErrorStateRecord"
private const val ALARMS = "com.android.server.alarm.AlarmManagerService"
private const val NMS = "com.android.server.net.NetworkManagementService"
private const val IMMS = "com.android.server.inputmethod.InputMethodManagerService"

/**
 * The process, activity, ANR, freezer, binder, signal, alarm, network and input-method hooks placed
 * on android-all 15's system_server classes through the stand-in host; each hooked call is made
 * with the arguments system_server passes, on host objects made here.
 */
@RunWith(RobolectricTestRunner::class)
class ProcessAndFreezerHooksTest {
    /**
     * A fresh root for each test, holding the cgroup tree and, in the binder test, the compiled
     * OEM classes.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * JUnit makes a new instance for each test method, so every test gets its own host, and
     * isHooked and logs see only that test's installs.
     */
    private val host = StandInHost()
    private val pkg = "com.example.chat"
    /**
     * The app id in user 0. Adding 100_000 gives 110601, the same app in user 1, which the process
     * test relies on.
     */
    private val uid = 10601
    private val pid = 6601

    @Before
    fun setUp() {
        XposedInstance.setModule(object : XposedModule(host, null) {})
        install(javaClass.classLoader!!)
        // Creates freeze files for this uid and pid under tmp.root, which assertFrozen reads back
        // through freezeFile.
        ModuleFixtures.cgroups(tmp.root, uid, pid)
    }

    /**
     * Constructing each hook class installs its hooks on the classes this loader resolves. The two
     * OEM hooks find nothing here and are constructed again with their own loader in the binder
     * test.
     */
    private fun install(loader: ClassLoader) {
        ProcessAddHook(loader); ProcessRemoveHook(loader)
        ActivityManagerServiceHook(loader); ActivityStatsHook(loader)
        CacheEnableFreezerHook(loader); CacheUseFreezerHook(loader)
        ANRHook(loader); ANRErrorStateHook(loader); ANRHelperHooks(loader)
        SendSignalHook(loader); SendSignalQuietHook(loader)
        HansKernelUnfreezeHook(loader); MilletBinderTransHook(loader)
        AlarmManagerService(loader); NetworkManagerHook(loader); InputMethodManagerService(loader)
    }

    @After
    fun tearDown() {
        // Runs before reset, because reset empties AppService, which is where the apps whose
        // delayed messages must be removed are found.
        AppService.getAll().forEach { FreezerHandler.removeAppMessage(it) }
        ModuleFixtures.reset()
        XposedInstance.setModule(null)
        ActivityManagerService.instance = null
        NetworkManagementService.instance = null
        InputMethodData.currentInputMethodApp = null
        CachedAppOptimizer.setInstance(null)
        ForceAppStandbyListener.setInstance(null)
        (staticField(ActivityStatsHook::class.java, "ACTIVITIES") as MutableMap<*, *>).clear()
    }

    /**
     * Reads a static field, passing null as the receiver, from the field that
     * CakeReflection.findField locates.
     */
    private fun staticField(cls: Class<*>, name: String) = CakeReflection.findField(cls, name).get(null)

    /** An object of a system_server class made without its constructor, with these fields set. */
    private fun hostObject(cls: String, vararg fields: Pair<String, Any?>): Any {
        // Unsafe.getUnsafe refuses ordinary callers, so the singleton is read from its theUnsafe
        // field instead.
        val unsafe = CakeReflection.findField(Class.forName("sun.misc.Unsafe"), "theUnsafe").get(null)
        // allocateInstance runs no constructor, so every field starts as zero, false or null
        // except the ones set below.
        val obj = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, Class.forName(cls))
        for ((name, value) in fields) CakeReflection.findField(obj.javaClass, name).set(obj, value)
        return obj
    }

    /**
     * Every overload with this name declared on the class itself. Inherited methods are not
     * included, and getDeclaredMethods returns them in no fixed order.
     */
    private fun methods(cls: String, name: String) = Class.forName(cls).declaredMethods.filter { it.name == name }

    /**
     * Picks the overload with the most parameters. maxBy throws NoSuchElementException when no
     * method has that name.
     */
    private fun method(cls: String, name: String) = methods(cls, name).maxBy { it.parameterCount }

    /** The hooked call with these first arguments and defaults for the rest; false when the original ran and failed on the bare host object. */
    private fun call(m: Method, thisObject: Any?, vararg first: Any?): Boolean {
        // Pads the arguments to the method's arity. For example, calling with one value on a
        // (ProcessRecord, int, boolean) method passes (value, 0, false). Reflection rejects null
        // for an int, boolean or long parameter, which is why those get typed zeros.
        val args = Array(m.parameterCount) { i ->
            if (i < first.size) first[i] else when (m.parameterTypes[i]) {
                Int::class.javaPrimitiveType -> 0
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }
        // Any exception from the invocation, whether thrown by a hook or by the original body,
        // becomes false.
        return runCatching { host.invoke(m, thisObject, *args) }.isSuccess
    }

    /**
     * Registers pkg with its main process at pid in user 0, matching the cgroup files written in
     * setUp.
     */
    private fun startApp(): AppRecord = ModuleFixtures.startApp(pkg, uid, pkg to pid)

    /**
     * Checks both the module's flag and the cgroup file ("1" frozen, "0" thawed), so a state
     * change that skips the file write still fails.
     */
    private fun assertFrozen(app: AppRecord, frozen: Boolean) {
        assertEquals(frozen, app.isFrozen)
        assertEquals(if (frozen) "1" else "0", freezeFile(tmp.root, uid, pid).readText())
    }

    @Test
    fun hooksAreInstalledOnAndroid15ClassesAndTheOemHooksAreSkipped() {
        val hooked = listOf(
            PROCESS_LIST to "addProcessNameLocked", AMS to "setSystemProcess", AMS to "updateActivityUsageStats",
            OPTIMIZER to "useFreezer", OPTIMIZER to "enableFreezer", ANR_HELPER to "appNotResponding",
            ERROR_STATE to "appNotResponding", ALARMS to "onStart", NMS to "systemReady",
            IMMS to "setSelectedInputMethodAndSubtypeLocked", "android.os.Process" to "sendSignal",
            "android.os.Process" to "sendSignalQuiet",
        )
        // One hooked overload is enough. The failure message names the class and method that has
        // none.
        for ((cls, name) in hooked) assertTrue("$cls.$name", methods(cls, name).any { host.isHooked(it) })
        // Only the longest removeProcessNameLocked overload is checked: the one the process test
        // calls with an expected record of null.
        assertTrue(host.isHooked(method(PROCESS_LIST, "removeProcessNameLocked")))
        // Both AnrHelper overloads must be hooked, while on AMS exactly one is, the one whose
        // first parameter is a ProcessRecord.
        assertEquals(2, methods(ANR_HELPER, "appNotResponding").count { host.isHooked(it) })
        assertTrue(methods(AMS, "appNotResponding").single { host.isHooked(it) }.parameterTypes[0].name.endsWith("ProcessRecord"))
        // Expects 14 success lines, one for each of the 16 hooks made in install except the two
        // OEM hooks, which are expected to log that their classes were not detected.
        assertEquals(14, host.logs.count { it.contains("安装成功") })
        assertTrue(host.logs.any { it.contains("未检测到 Hans") } && host.logs.any { it.contains("未检测到 Millet") })
    }

    @Test
    fun startedProcessIsRecordedUnderItsAppAndDroppedWhenSystemServerRemovesIt() {
        // uid + 100_000 puts this process in user 1, so its app is looked up below as
        // AppService.get(pkg, 1).
        val process = ModuleFixtures.hostProcess("$pkg:push", uid + 100_000, pid)
        CakeReflection.findField(process.javaClass, "info").set(process, ApplicationInfo().apply { packageName = pkg; this.uid = uid + 100_000 })
        // Built through its no-argument constructor rather than hostObject, so the fields the
        // constructor sets up exist, mProcessNames among them, which the removal step writes into.
        val processList = Class.forName(PROCESS_LIST).getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        // The boolean result is ignored; only the module's records are checked after the call.
        call(method(PROCESS_LIST, "addProcessNameLocked"), processList, process)

        val app = AppService.get(pkg, 1)!!
        assertSame(app, ProcessService.getProcessRecord(process).appRecord)
        assertEquals(listOf("$pkg:push"), app.processRecords.map { it.processName })

        // removeProcessNameLocked(name, uid) passes no expected record: the one under that name goes.
        val names = CakeReflection.getObjectField(processList, "mProcessNames")
        (CakeReflection.callMethod(names, "getMap") as MutableMap<String, SparseArray<Any>>)["$pkg:push"] =
            SparseArray<Any>().apply { put(uid + 100_000, process) }
        // The map now holds this host process under its name and the user-1 uid, so the entry
        // removed by name is this process.
        call(method(PROCESS_LIST, "removeProcessNameLocked"), processList, "$pkg:push", uid + 100_000, null)
        assertNull(ProcessService.getProcessRecord(process))
        assertTrue(app.processRecords.isEmpty())
    }

    @Test
    fun appIsThawedWhileAnActivityIsShownAndFrozenSoonAfterTheLastOneStops() {
        // The hook on setSystemProcess stores this AMS object in ActivityManagerService.instance.
        val ams = hostObject(AMS)
        call(method(AMS, "setSystemProcess"), ams)
        assertSame(ams, ActivityManagerService.instance)

        val app = startApp()
        // Frozen through the module first, so that the RESUMED event has something to thaw.
        FreezerService.freezer(app)
        assertFrozen(app, true)
        val usage = method(AMS, "updateActivityUsageStats")
        val main = ComponentName(pkg, "$pkg.Main")
        val first = Binder()
        val second = Binder()
        // The arguments are the component, user 0, the event type and the activity token. The
        // token tells apart two activities of the same component.
        call(usage, ams, main, 0, UsageEvents.Event.ACTIVITY_RESUMED, first)
        assertTrue(app.appState.isVisible)
        assertFrozen(app, false)

        // Two tokens are resumed, and only the first is paused and stopped, so the app stays
        // visible until the second token stops as well.
        call(usage, ams, main, 0, UsageEvents.Event.ACTIVITY_RESUMED, second)
        call(usage, ams, main, 0, UsageEvents.Event.ACTIVITY_PAUSED, first)
        call(usage, ams, main, 0, UsageEvents.Event.ACTIVITY_STOPPED, first)
        assertTrue(app.appState.isVisible)
        call(usage, ams, main, 0, UsageEvents.Event.ACTIVITY_STOPPED, second)
        assertFalse(app.appState.isVisible)

        // Robolectric's clock moves only when advanced. 3.1 s makes the delayed freeze due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3_100))
        // Polls up to 50 times at 20 ms, about 1 s, for the handler thread to apply the freeze.
        repeat(50) { if (!app.isFrozen) Thread.sleep(20) }
        assertFrozen(app, true)
    }

    @Test
    fun systemFreezerStaysOffAndHandsOnItsOptimizer() {
        // mUseFreezer is true on the object, yet the hooked useFreezer returns false, keeping
        // system_server's own freezer off, and the same call hands the optimizer to
        // CachedAppOptimizer.
        val optimizer = hostObject(OPTIMIZER, "mUseFreezer" to true)
        assertEquals(false, host.invoke(method(OPTIMIZER, "useFreezer"), optimizer))
        assertSame(optimizer, CachedAppOptimizer.getInstance())
        // Not run: the original would count the request and walk the LRU list.
        assertEquals(false, host.invoke(method(OPTIMIZER, "enableFreezer"), optimizer, true))
        // mFreezerDisableCount stays at its allocated 0, so the original enableFreezer body did
        // not run.
        assertEquals(0, CakeReflection.getIntField(optimizer, "mFreezerDisableCount"))
    }

    @Test
    fun noAnrIsRaisedForAFrozenAppButOnceItIsThawed() {
        val app = startApp()
        val process = app.processRecords[0].instance
        // The error-state record reaches its process through mApp, set here to the app's host
        // process.
        val errorState = hostObject(ERROR_STATE, "mApp" to process)
        // Four entry points: AMS's two-parameter overload whose first parameter is not a String,
        // AnrHelper's shortest and longest overloads, and the error-state record's own method.
        // Each gets the process first where it takes one.
        val calls = listOf<() -> Boolean>(
            { call(methods(AMS, "appNotResponding").single { it.parameterCount == 2 && it.parameterTypes[0] != String::class.java }, hostObject(AMS), process) },
            { call(methods(ANR_HELPER, "appNotResponding").minBy { it.parameterCount }, hostObject(ANR_HELPER), process) },
            { call(method(ANR_HELPER, "appNotResponding"), hostObject(ANR_HELPER), process) },
            { call(method(ERROR_STATE, "appNotResponding"), errorState) },
        )
        FreezerService.freezer(app)
        // While the app is frozen every call succeeds, because the hooks keep the originals from
        // running on these bare objects.
        assertTrue(calls.all { it() })
        FreezerService.thaw(app)
        // Once the app is thawed, each original runs and throws on the bare objects, so every call
        // returns false.
        assertTrue(calls.none { it() })
    }

    @Test
    fun signalToAFrozenProcessThawsItsApp() {
        val app = startApp()
        for (name in listOf("sendSignal", "sendSignalQuiet")) {
            FreezerService.freezer(app)
            assertFrozen(app, true)
            // pid + 1 belongs to no recorded process, so the app stays frozen. The next call,
            // aimed at pid itself, thaws it. Each loop round freezes the app again for the other
            // method.
            call(method("android.os.Process", name), null, pid + 1, android.os.Process.SIGNAL_QUIT)
            assertFrozen(app, true)
            call(method("android.os.Process", name), null, pid, android.os.Process.SIGNAL_QUIT)
            assertFrozen(app, false)
        }
    }

    @Test
    fun binderTransactionsReportedByHansOrMilletThawTheTargetApp() {
        // The OEM classes, as their system_server holds them, in a loader of their own.
        val dir = tmp.newFolder("oem")
        // Minimal Java sources with the two OEM class names and their hooked method signatures.
        // They are compiled at run time because install found neither class on the test classpath.
        val sources = mapOf(
            "com/android/server/hans/OplusHansManager.java" to "package com.android.server.hans; public class OplusHansManager { " +
                "public void unfreezeForKernel(int type, int callerPid, int callerUid, int targetPid, int targetUid, String rpcName, int code) {} }",
            "com/miui/server/greeze/GreezeManagerService.java" to "package com.miui.server.greeze; public class GreezeManagerService { " +
                "public void reportBinderTrans(int dstUid, int dstPid, int callerUid, int callerPid, int callerTid, boolean isOneway, long now, long buffer) {} }",
        )
        val files = sources.map { (path, text) -> File(dir, path).apply { parentFile!!.mkdirs(); writeText(text) }.path }
        // javac returns 0 on success. getSystemJavaCompiler is null without a JDK.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.path, *files.toTypedArray()))
        // A child of the test loader, so the compiled classes resolve android and module classes
        // through their parent.
        val oem = URLClassLoader(arrayOf(dir.toURI().toURL()), javaClass.classLoader)
        // Constructing the two hooks again with this loader installs them, now that their classes
        // resolve.
        HansKernelUnfreezeHook(oem); MilletBinderTransHook(oem)

        val app = startApp()
        val hans = oem.loadClass("com.android.server.hans.OplusHansManager")
        val millet = oem.loadClass("com.miui.server.greeze.GreezeManagerService")
        FreezerService.freezer(app)
        // unfreezeForKernel(type 1, callerPid 1000, callerUid 1000, targetPid pid, targetUid uid).
        // rpcName and code default to null and 0.
        call(hans.declaredMethods.single(), hans.getConstructor().newInstance(), 1, 1000, 1000, pid, uid)
        assertFrozen(app, false)
        FreezerService.freezer(app)
        // reportBinderTrans(dstUid uid, dstPid pid, callerUid 1000). The remaining arguments
        // default to 0, false and 0L.
        call(millet.declaredMethods.single(), millet.getConstructor().newInstance(), uid, pid, 1000)
        assertFrozen(app, false)
    }

    @Test
    fun alarmListenerAndNetdAreHandedToTheFreezerServices() {
        val listener = hostObject("$ALARMS\$7")
        // The onStart hook takes the object in mForceAppStandbyListener and keeps it as
        // ForceAppStandbyListener's static instance.
        call(method(ALARMS, "onStart"), hostObject(ALARMS, "mForceAppStandbyListener" to listener))
        assertSame(listener, staticField(ForceAppStandbyListener::class.java, "instance"))

        val destroyed = mutableListOf<Int>()
        // An INetd proxy that records the start and stop of every uid range passed to
        // socketDestroy, returning null for every call.
        val netd = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INetd::class.java)) { _, m, args ->
            if (m.name == "socketDestroy") (args!![0] as Array<UidRangeParcel>).forEach { destroyed += it.start; destroyed += it.stop }
            null
        }
        // The systemReady hook hands mNetdService to NetworkManagementService, which socketDestroy
        // then calls.
        call(method(NMS, "systemReady"), hostObject(NMS, "mNetdService" to netd))
        NetworkManagementService.socketDestroy(startApp())
        // One range covering only the app's uid, so its start and stop are both 10601.
        assertEquals(listOf(uid, uid), destroyed)
    }

    @Test
    fun selectedInputMethodIsProtectedAndThawed() {
        val app = startApp()
        FreezerService.freezer(app)
        // The service belongs to pkg and carries the app's ApplicationInfo, which is how the
        // selected method is matched to the app.
        val service = ServiceInfo().apply { packageName = pkg; name = "$pkg.Ime"; applicationInfo = app.applicationInfo }
        val ime = InputMethodInfo(ResolveInfo().apply { serviceInfo = service }, false, null, emptyList(), 0, false)
        // Selecting the method is expected to make the app the current input method, protect it
        // and thaw it.
        call(method(IMMS, "setSelectedInputMethodAndSubtypeLocked"), hostObject(IMMS), ime, 0, false)
        assertSame(app, InputMethodData.currentInputMethodApp)
        assertTrue(app.isProtected)
        assertFrozen(app, false)
    }
}
