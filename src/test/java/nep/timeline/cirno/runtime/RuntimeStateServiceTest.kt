/*
 * Runs RuntimeStateService's loop over a saved config and one started app, then plays the app's
 * side through RuntimeClient. It reads RuntimeState.json, sends freeze and thaw actions for single
 * pids, and checks the reported message, the cgroup files and the per-process flags. Each action
 * goes out with the last sequence number read, and each wait looks for a higher lastActionSeq, so
 * every reply is matched to its own action. tearDown stops the loop and deletes the state, actions
 * and config files from GlobalVars.CONFIG_DIR, which outlives the test.
 */
package nep.timeline.cirno.runtime

import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import nep.timeline.cirno.GlobalVars
import nep.timeline.cirno.ModuleFixtures
import nep.timeline.cirno.ModuleFixtures.freezeFile
import nep.timeline.cirno.client.RuntimeClient
import nep.timeline.cirno.configs.ConfigManager
import nep.timeline.cirno.configs.settings.AppOptions
import nep.timeline.cirno.configs.settings.ApplicationSettings
import nep.timeline.cirno.configs.settings.GlobalSettings
import nep.timeline.cirno.threads.Handlers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class RuntimeStateServiceTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val pkg = "com.google.android.youtube"

    @After
    fun tearDown() {
        ModuleFixtures.stopRuntimeLoop()
        ModuleFixtures.reset()
        for (name in listOf(RuntimeFiles.STATE_FILE_NAME, RuntimeFiles.ACTIONS_FILE_NAME, ConfigManager.CONFIG_FILE_NAME)) {
            File(GlobalVars.CONFIG_DIR, name).delete()
        }
    }

    /** Lets the service's 2 s loop run (Robolectric's clock only moves when told) until the app sees the state. */
    private fun awaitState(done: (RuntimeState) -> Boolean): RuntimeState {
        repeat(50) {
            // Returns the first loaded state that satisfies done. A null load, such as one before
            // the first write, simply waits another round.
            RuntimeClient.loadState()?.let { if (done(it)) return it }
            // 2.1 s moves the clock past the 2 s period, and 100 ms of real time lets the runtime
            // handler run. 50 rounds give about 5 s of real time.
            ShadowSystemClock.advanceBy(Duration.ofMillis(2_100))
            Thread.sleep(100)
        }
        throw AssertionError("RuntimeState.json not as expected: " + RuntimeClient.loadState()?.lastActionMessage)
    }

    private fun send(type: String, pid: Int, after: RuntimeState) {
        val action = RuntimeAction().apply { this.type = type; packageName = pkg; userId = 0; this.pid = pid }
        // Sent with the lastActionSeq of the state just read. The following wait then looks for a
        // higher one.
        RuntimeClient.sendActions(listOf(action), after.lastActionSeq)
    }

    @Test
    fun manualFreezePidAndThawPidFromTheAppAreExecutedAndReported() {
        // One uid, 10200, with two pids: the main process at 5000 and :remote at 5001.
        ModuleFixtures.cgroups(tmp.root, 10200, 5000, 5001)
        // A Google app the user allowed to freeze, while it uses location: the automatic freeze
        // waits for the location to end, a manual one goes ahead.
        GlobalVars.applicationSettings = ApplicationSettings().apply {
            // Options keyed by package and user 0.
            appOptions["$pkg#0"] = AppOptions().apply { allowFreezeGoogle = true }
        }
        GlobalVars.globalSettings = GlobalSettings()
        // Saved as the app saves it; the service reloads the file each round.
        assertTrue(ConfigManager.manager.saveConfigSU())
        val app = ModuleFixtures.startApp(pkg, 10200, pkg to 5000, "$pkg:remote" to 5001)
        app.appState.isLocation = true

        // Another test in this JVM may have started the service already: start it afresh.
        Handlers.runtime.removeCallbacksAndMessages(null)
        (RuntimeStateService::class.java.getDeclaredField("STARTED").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        RuntimeStateService.start()
        val first = awaitState { it.apps.any { a -> a.packageName == pkg } }
        // Both pids are counted as live before any action.
        assertEquals(2, first.apps.single().liveProcesses)

        send(RuntimeAction.TYPE_FREEZE_PID, 5000, first)
        val frozen = awaitState { it.lastActionSeq > first.lastActionSeq }
        assertEquals("已冻结进程 5000", frozen.lastActionMessage)
        assertEquals("1", freezeFile(tmp.root, 10200, 5000).readText())
        // Only pid 5000 is frozen; the :remote process at 5001 keeps "0".
        assertEquals("0", freezeFile(tmp.root, 10200, 5001).readText())
        val main = frozen.apps.single().processes.single { it.pid == 5000 }
        assertTrue(main.frozen && main.manuallyFrozen)
        // The app as a whole is not reported frozen while one of its two processes still runs.
        assertFalse(frozen.apps.single().frozen)

        send(RuntimeAction.TYPE_THAW_PID, 5000, frozen)
        val thawed = awaitState { it.lastActionSeq > frozen.lastActionSeq }
        assertEquals("已解冻进程 5000", thawed.lastActionMessage)
        assertEquals("0", freezeFile(tmp.root, 10200, 5000).readText())
        // The frozen-process count drops back to 0 after the thaw.
        assertEquals(0, thawed.apps.single().frozenProcesses)
    }
}
