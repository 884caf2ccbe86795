/*
 * Drives ApplicationActivity, the per-app options screen, under Robolectric and Compose. setUp
 * installs a demo package with a ":push" service process and writes a config whose options differ
 * from the defaults. launch opens the screen for user 0, and each test clicks controls and then
 * polls the config or actions file until the expected JSON appears. tearDown closes the activity,
 * deletes the three files (and the folder, if this test made it) and clears the globals, so no
 * settings leak into other tests.
 */
package nep.timeline.cirno

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import nep.timeline.cirno.client.AppPrefs
import nep.timeline.cirno.configs.ConfigManager
import nep.timeline.cirno.configs.settings.AppOptions
import nep.timeline.cirno.runtime.AppRuntimeState
import nep.timeline.cirno.runtime.ProcessRuntimeState
import nep.timeline.cirno.runtime.RuntimeAction
import nep.timeline.cirno.runtime.RuntimeActions
import nep.timeline.cirno.runtime.RuntimeFiles
import nep.timeline.cirno.runtime.RuntimeState
import nep.timeline.cirno.screen.waitIdleUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApplicationActivityTest {
    // Effects run on the main thread, as in the app (the default test dispatcher resumes them on
    // the IO thread, where a toast fails).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(Dispatchers.Main)

    private val pkg = "com.example.demo"
    private val dir = File(GlobalVars.CONFIG_DIR)
    private val config = File(dir, ConfigManager.CONFIG_FILE_NAME)
    /**
     * Order matters: files[1] is the runtime state file and files[2] the actions file, and the
     * freeze test uses both by index.
     */
    private val files = listOf(config, File(RuntimeFiles.STATE_FILE), File(RuntimeFiles.ACTIONS_FILE))
    /**
     * True only when setUp created the folder, so tearDown never removes a folder that was already
     * there.
     */
    private var madeDir = false
    private var scenario: ActivityScenario<ApplicationActivity>? = null

    @Before
    fun setUp() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Fresh prefs (not running processes are listed) and no settings left by other tests.
        AppPrefs::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(AppPrefs, null)
        AppPrefs.init(app)
        resetGlobals()
        // The service's processName gives the screen a second process, ":push", besides the main
        // one named after the package.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
            services = arrayOf(ServiceInfo().apply { name = "$pkg.Push"; packageName = pkg; processName = "$pkg:push" })
        })
        madeDir = dir.mkdirs()
        // keepAudio off and ":push" selected, both unlike the defaults.
        config.writeText(
            """{"applicationSettings":{"whiteApps":[],"appOptions":{"$pkg#0":{"keepAudio":false,"selectedProcesses":["$pkg:push"]}}}}""",
        )
    }

    @After
    fun tearDown() {
        scenario?.close()
        files.forEach { it.delete() }
        if (madeDir) dir.delete()
        resetGlobals()
    }

    private fun resetGlobals() {
        GlobalVars.applicationSettings = null
        GlobalVars.globalSettings = null
        GlobalVars.configCorrupted = false
    }

    /**
     * Opens the screen with the package, user 0 and a display name, then waits until the heading
     * 冻结选项 is composed, so every test starts on a loaded screen.
     */
    private fun launch() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), ApplicationActivity::class.java)
            .putExtra("packageName", pkg).putExtra("userId", 0).putExtra("appName", "Demo App")
        scenario = ActivityScenario.launch(intent)
        waitFor { rule.onAllNodesWithText("冻结选项").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitFor(condition: () -> Boolean) = rule.waitIdleUntil(condition = condition)

    // Switches in order: 0 参与自动冻结, 1 后台播放音频时不冻结, ..., 6 白名单. Checkboxes: 0 主进程, 1 :push
    // (the chips are Role.Checkbox too, but not toggleable).
    private fun node(role: Role, index: Int) =
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, role) and isToggleable())[index].performScrollTo()

    /**
     * Parses the file afresh on each call, so polling with waitFor sees each later write.
     */
    private fun saved() = JSONObject(config.readText()).getJSONObject("applicationSettings")

    /**
     * Options are keyed by package and user, as package#userId.
     */
    private fun options() = saved().getJSONObject("appOptions").getJSONObject("$pkg#0")

    @Test
    fun showsTheAppsOptionsFromTheConfigAndBackFinishes() {
        launch()
        assertEquals(2, rule.onAllNodesWithText("Demo App").fetchSemanticsNodes().size)
        // On by default, since the config leaves this option out; the next three values come from
        // the config.
        node(Role.Switch, 0).assertIsOn()
        node(Role.Switch, 1).assertIsOff()
        node(Role.Checkbox, 0).assertIsOff()
        node(Role.Checkbox, 1).assertIsOn()
        rule.onNodeWithText("返回").performClick()
        scenario!!.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun switchChangeIsSaved() {
        launch()
        // Flips keepAudio from false to true; the wait polls the file until that write lands.
        node(Role.Switch, 1).performClick()
        waitFor { options().getBoolean("keepAudio") }
    }

    @Test
    fun whitelistIsSaved() {
        launch()
        node(Role.Switch, 6).performClick()
        // The list must hold exactly this app's key and nothing else.
        waitFor { saved().getJSONArray("whiteApps").toString() == """["$pkg#0"]""" }
    }

    @Test
    fun processRuleIsSaved() {
        launch()
        rule.onNodeWithText("仅冻结勾选").performScrollTo().performClick()
        node(Role.Checkbox, 0).performClick()
        // Waits until the mode is ONLY and the main process has joined :push in the list.
        waitFor { options().getInt("processMode") == AppOptions.PROCESS_MODE_ONLY && options().getJSONArray("selectedProcesses").length() == 2 }
        // The earlier selection stays first; the newly checked main process is appended after it.
        assertEquals("""["$pkg:push","$pkg"]""", options().getJSONArray("selectedProcesses").toString())
    }

    @Test
    fun freezingTheWholeAppWritesAFreezeAppAction() {
        // A runtime state for this boot that lists the app with one live process, pid 4321.
        val state = RuntimeState().apply {
            updatedAtMs = System.currentTimeMillis()
            bootTimeMs = RuntimeFiles.bootTimeMs()
            apps = mutableListOf(AppRuntimeState().apply {
                packageName = pkg
                liveProcesses = 1
                processes = mutableListOf(ProcessRuntimeState().apply { pid = 4321; name = pkg })
            })
        }
        files[1].writeText(RuntimeFiles.gson().toJson(state))
        launch()
        // The count of 1 in this status text comes from liveProcesses.
        waitFor { rule.onAllNodesWithText("后台运行中 (1 进程)").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("冻结整个应用").performScrollTo().performClick()
        // The action goes to files[2]; waiting for the file keeps the test from reading before the
        // write.
        waitFor { files[2].exists() }
        val action = RuntimeFiles.gson().fromJson(files[2].readText(), RuntimeActions::class.java).actions.single()
        // single fails unless exactly one action was written.
        assertEquals(listOf(RuntimeAction.TYPE_FREEZE_APP, pkg, 0), listOf(action.type, action.packageName, action.userId))
    }

    @Test
    fun corruptedConfigShowsTheLockAndRefusesTheWrite() {
        // Overwrites the setUp config with text that cannot parse, before the screen loads it.
        config.writeText("{broken")
        launch()
        rule.onNodeWithText("配置文件解析失败，写入已锁定").assertExists()
        node(Role.Switch, 1).performClick()
        // Lets the refused save post its toast before the toast is read.
        rule.waitForIdle()
        assertEquals("配置文件损坏，写入已锁定；请先到内存设置页确认覆盖", ShadowToast.getTextOfLatestToast())
        assertEquals("{broken", config.readText())
    }
}
