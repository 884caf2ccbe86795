/*
 * Checks FreezerService against fake cgroup v2 folders in a temporary directory.
 * ModuleFixtures.cgroups makes the uid and pid folders, startApp registers an app with its
 * processes, and freezeValue reads the freeze file for one pid. Each test freezes, thaws or
 * reconciles, then compares the app's frozen and reported-frozen flags with the per-pid file
 * contents: "1" means frozen, "0" means thawed. tearDown resets the fixtures' shared state between
 * tests.
 */
package nep.timeline.cirno.services

import nep.timeline.cirno.GlobalVars
import nep.timeline.cirno.ModuleFixtures
import nep.timeline.cirno.ModuleFixtures.freezeFile
import nep.timeline.cirno.configs.settings.AppOptions
import nep.timeline.cirno.configs.settings.ApplicationSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FreezerServiceTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val pkg = "com.example.bg"

    @After
    fun tearDown() = ModuleFixtures.reset()

    /**
     * Every test uses uid 10123 with cgroups and startApp. Only pids that were passed to cgroups
     * have a file to read.
     */
    private fun freezeValue(pid: Int) = freezeFile(tmp.root, 10123, pid).readText()

    @Test
    fun backgroundAppIsFrozenAndThawedThroughCgroupFreeze() {
        ModuleFixtures.cgroups(tmp.root, 10123, 4242, 4243)
        // Default settings with no per-app options, so the service freezes every process of the
        // app.
        GlobalVars.applicationSettings = ApplicationSettings()
        val app = ModuleFixtures.startApp(pkg, 10123, pkg to 4242, "$pkg:push" to 4243)

        FreezerService.freezer(app)
        assertTrue(app.isFrozen)
        assertTrue(app.isReportedFrozen)
        assertEquals("1", freezeValue(4242))
        assertEquals("1", freezeValue(4243))

        // thaw returns true here and writes "0" to the file of each process.
        assertTrue(FreezerService.thaw(app))
        assertFalse(app.isFrozen)
        assertFalse(app.isReportedFrozen)
        assertEquals("0", freezeValue(4242))
        assertEquals("0", freezeValue(4243))
        assertFalse(app.processRecords.any { it.isFrozen })
    }

    @Test
    fun reconcileWithdrawsTheFrozenReportOfAnAppThatRestartedUnfrozen() {
        // Pid 4244 gets its folder up front, for the process the app restarts with.
        ModuleFixtures.cgroups(tmp.root, 10123, 4242, 4244)
        GlobalVars.applicationSettings = ApplicationSettings()
        val app = ModuleFixtures.startApp(pkg, 10123, pkg to 4242)
        FreezerService.freezer(app)
        assertTrue(app.isReportedFrozen)

        // The frozen process dies and the app starts again, unfrozen.
        ProcessService.remove(app.processRecords.single().instance)
        ModuleFixtures.startApp(pkg, 10123, pkg to 4244)
        // The new process was never frozen. reconcile must drop both the frozen flag and the
        // report left over from pid 4242.
        FreezerService.reconcile(app)
        assertFalse(app.isFrozen)
        assertFalse(app.isReportedFrozen)
    }

    @Test
    fun freezingAnAppWhoseProcessesAllDiedWithdrawsItsFrozenReport() {
        ModuleFixtures.cgroups(tmp.root, 10123, 4242)
        GlobalVars.applicationSettings = ApplicationSettings()
        val app = ModuleFixtures.startApp(pkg, 10123, pkg to 4242)
        FreezerService.freezer(app)

        ProcessService.remove(app.processRecords.single().instance)
        // With no live process left, freezing again clears both flags instead of keeping the old
        // report.
        FreezerService.freezer(app)
        assertFalse(app.isFrozen)
        assertFalse(app.isReportedFrozen)
    }

    @Test
    fun processRuleFreezesPartOfTheAppAndReconcileThawsWhatTheRuleNoLongerAllows() {
        ModuleFixtures.cgroups(tmp.root, 10123, 4242, 4243)
        val options = AppOptions().apply {
            // EXCEPT with :push selected freezes every process except push, so 4242 reads "1" and
            // 4243 reads "0".
            processMode = AppOptions.PROCESS_MODE_EXCEPT
            selectedProcesses = mutableSetOf("$pkg:push")
        }
        // The same options instance stays referenced by the settings, so changing processMode
        // below takes effect without reinstalling it.
        GlobalVars.applicationSettings = ApplicationSettings().apply { appOptions["$pkg#0"] = options }
        val app = ModuleFixtures.startApp(pkg, 10123, pkg to 4242, "$pkg:push" to 4243)

        FreezerService.freezer(app)
        assertEquals("1", freezeValue(4242))
        assertEquals("0", freezeValue(4243))
        // Partly frozen: the app as a whole is not frozen nor reported so.
        assertFalse(app.isFrozen)
        assertFalse(app.isReportedFrozen)

        // The rule now keeps only the push process frozen: the main process is thawed.
        options.processMode = AppOptions.PROCESS_MODE_ONLY
        // ONLY with the same selection allows just push to be frozen, so reconcile thaws 4242.
        // push was never frozen, so no frozen process remains.
        FreezerService.reconcile(app)
        assertEquals("0", freezeValue(4242))
        assertFalse(app.processRecords.any { it.isFrozen })
    }
}
