package nep.timeline.cirno.start

import android.content.pm.ApplicationInfo
import android.os.FileObserver
import io.github.libxposed.api.StandInHost
import java.io.File
import java.nio.file.Files
import java.time.Duration
import nep.timeline.cirno.GlobalVars
import nep.timeline.cirno.ModuleFixtures
import nep.timeline.cirno.client.RuntimeClient
import nep.timeline.cirno.configs.ConfigFileObserver
import nep.timeline.cirno.configs.ConfigManager
import nep.timeline.cirno.reflect.CakeReflection
import nep.timeline.cirno.runtime.RuntimeAction
import nep.timeline.cirno.runtime.RuntimeFiles
import nep.timeline.cirno.runtime.RuntimeState
import nep.timeline.cirno.services.AppService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/**
 * Starts the module as LSPosed would in system_server: the stand-in host creates the entry named in
 * META-INF/xposed/java_init.list and tells it system_server loaded, handing it Robolectric's class
 * loader, which holds android-all's com.android.server.* classes. Then an app starts (through the
 * process hook), stays in the background and is frozen, and the app's RuntimeClient sends manual actions that
 * RuntimeStateService executes. Run: mvn -B test -Dtest=ModuleStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ModuleStart {
    private val pkg = "com.example.demo"
    private val uid = 10321

    @Test
    fun start() {
        // No Android cgroup v2 on this machine: the kernel's uid_/pid_ folders are made in a temp folder.
        val cgroupRoot = Files.createTempDirectory("cirno-cgroup").toFile()
        val outputs = listOf(RuntimeFiles.STATE_FILE, RuntimeFiles.ACTIONS_FILE, GlobalVars.CONFIG_DIR + "/" + ConfigManager.CONFIG_FILE_NAME)
            .map(::File).filterNot { it.exists() }
        val main = ProcessBuilder("sleep", "600").start()
        val push = ProcessBuilder("sleep", "600").start()
        try {
            ModuleFixtures.cgroups(cgroupRoot, uid, main.pid().toInt(), push.pid().toInt())
            println("== cgroup v2 根目录 (模拟): $cgroupRoot")

            val loader = javaClass.classLoader!!
            val host = StandInHost()
            val module = host.loadModule(loader)
            println("== 宿主创建入口 ${module.javaClass.name}, 通知 system_server 已加载")
            host.systemServerLoaded(module, loader)
            println("== 配置: ${File(GlobalVars.CONFIG_DIR, ConfigManager.CONFIG_FILE_NAME)} (存在: ${File(GlobalVars.CONFIG_DIR, ConfigManager.CONFIG_FILE_NAME).exists()})")

            // system_server registers the app's new processes with ProcessList.addProcessNameLocked,
            // which ProcessAddHook intercepts. Its own objects are made without their constructors
            // (they need a running system_server), so the original method fails after the hook ran.
            val processList = Class.forName("com.android.server.am.ProcessList", false, loader)
            val addProcessName = processList.declaredMethods.single { it.name == "addProcessNameLocked" }
            val info = ApplicationInfo().apply { packageName = pkg; uid = this@ModuleStart.uid }
            for ((name, pid) in listOf(pkg to main.pid().toInt(), "$pkg:push" to push.pid().toInt())) {
                val process = ModuleFixtures.hostProcess(name, uid, pid)
                CakeReflection.findField(process.javaClass, "info").set(process, info)
                runCatching { host.invoke(addProcessName, ModuleFixtures.allocate(processList), process) }
            }
            println("== 应用 $pkg 启动, 在后台: " + AppService.get(pkg, 0)?.processRecords)

            var state = await("应用出现在运行状态中") { s -> s.apps.any { it.packageName == pkg } }
            state = await("后台应用被自动冻结") { s -> s.apps.any { it.packageName == pkg && it.frozen } }
            show(state, cgroupRoot, main.pid().toInt())

            state = act(state, RuntimeAction.TYPE_THAW_APP, 0)
            show(state, cgroupRoot, main.pid().toInt())
            state = act(state, RuntimeAction.TYPE_FREEZE_PID, main.pid().toInt())
            show(state, cgroupRoot, main.pid().toInt())
            println("== ${RuntimeFiles.STATE_FILE}:\n" + File(RuntimeFiles.STATE_FILE).readText())
        } finally {
            main.destroy()
            push.destroy()
            cgroupRoot.deleteRecursively()
            // The files this run created go, so later runs and tests start from a clean folder;
            // first the module stops, else it writes them again.
            ModuleFixtures.stopRuntimeLoop()
            (ConfigFileObserver::class.java.getDeclaredField("running").apply { isAccessible = true }.get(null) as FileObserver?)?.stopWatching()
            outputs.forEach { it.delete() }
        }
    }

    /** Lets the module's loops run (Robolectric's clock moves only when told) until the app sees the state. */
    private fun await(what: String, done: (RuntimeState) -> Boolean): RuntimeState {
        repeat(60) {
            RuntimeClient.loadState()?.let { if (done(it)) return it.also { println("== $what") } }
            ShadowSystemClock.advanceBy(Duration.ofMillis(1_000))
            Thread.sleep(100)
        }
        throw AssertionError("没有等到: $what")
    }

    private fun act(after: RuntimeState, type: String, pid: Int): RuntimeState {
        val action = RuntimeAction().apply { this.type = type; packageName = pkg; userId = 0; this.pid = pid }
        val seq = RuntimeClient.sendActions(listOf(action), after.lastActionSeq)
        println("== App 写入 ${RuntimeFiles.ACTIONS_FILE}: $type ${if (pid > 0) "pid $pid" else pkg} (seq $seq)")
        return await("模块执行了 $type") { it.lastActionSeq == seq }.also { println("   结果: ${it.lastActionMessage}") }
    }

    private fun show(state: RuntimeState, cgroupRoot: File, mainPid: Int) {
        val app = state.apps.single { it.packageName == pkg }
        println("   $pkg: frozen=${app.frozen}, 冻结进程 ${app.frozenProcesses}/${app.liveProcesses}, " +
                app.processes.joinToString { "${it.name}(${it.pid}) frozen=${it.frozen}" } +
                "; 主进程 cgroup.freeze = " + ModuleFixtures.freezeFile(cgroupRoot, uid, mainPid).readText())
    }
}
