package nep.timeline.cirno

import android.content.pm.ApplicationInfo
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import nep.timeline.cirno.entity.AppRecord
import nep.timeline.cirno.services.AppService
import nep.timeline.cirno.services.ProcessService
import nep.timeline.cirno.threads.Handlers
import nep.timeline.cirno.utils.FrozenRW

/** What system_server and the kernel would hold for the module tests, and its reset. */
object ModuleFixtures {
    private fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }

    /** A real com.android.server.am.ProcessRecord (its constructor needs a running ActivityManagerService). */
    fun hostProcess(name: String, uid: Int, pid: Int): Any {
        val cls = Class.forName("com.android.server.am.ProcessRecord")
        val process = allocate(cls)
        field(cls, "processName").set(process, name)
        field(cls, "uid").setInt(process, uid)
        field(cls, "mPid").setInt(process, pid)
        return process
    }

    /** An object made without its constructor, as system_server's objects must be here. */
    fun allocate(cls: Class<*>): Any {
        val unsafe = field(Class.forName("sun.misc.Unsafe"), "theUnsafe").get(null)
        return unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, cls)
    }

    /** An app of user 0 whose processes (name to pid) have started, as the process hooks record them. */
    fun startApp(packageName: String, uid: Int, vararg processes: Pair<String, Int>): AppRecord {
        val app = AppService.getOrCreate(ApplicationInfo().apply { this.packageName = packageName; this.uid = uid })
        for ((name, pid) in processes) ProcessService.add(hostProcess(name, uid, pid), app)
        return app
    }

    /** Android's cgroup v2 layout (apps/uid_X/pid_Y/cgroup.freeze, all "0") under root, which FrozenRW then uses. */
    fun cgroups(root: File, uid: Int, vararg pids: Int) {
        for (pid in pids) freezeFile(root, uid, pid).apply { parentFile!!.mkdirs() }.writeText("0")
        field(FrozenRW::class.java, "cgroupRoot").set(null, root.path)
    }

    fun freezeFile(root: File, uid: Int, pid: Int) = File(root, "apps/uid_$uid/pid_$pid/cgroup.freeze")

    /** Stops the runtime loop on its own thread, so a round in progress cannot post the next one. */
    fun stopRuntimeLoop() {
        val stopped = CountDownLatch(1)
        Handlers.runtime.post { Handlers.runtime.removeCallbacksAndMessages(null); stopped.countDown() }
        stopped.await(5, TimeUnit.SECONDS)
    }

    fun reset() {
        (field(AppService::class.java, "APPS").get(null) as MutableMap<*, *>).clear()
        (field(ProcessService::class.java, "PROCESSES").get(null) as MutableMap<*, *>).clear()
        field(FrozenRW::class.java, "cgroupRoot").set(null, "/sys/fs/cgroup")
        GlobalVars.applicationSettings = null
        GlobalVars.globalSettings = null
        GlobalVars.configCorrupted = false
    }
}
