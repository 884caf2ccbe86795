/*
 * Launches MainActivity with MainScreenFixture's three installed packages and a RuntimeState.json
 * that marks one app frozen and one playing audio. The tests then check the tabs, the list's order
 * and runtime labels, opening an app's settings, and the update check on the About page. The
 * fixture sends every connection to a closed local port, so the update check ends in failure,
 * which the About tests wait for. The two wait helpers poll, within a time limit, either the
 * compose tree or a condition, and waitIdleUntil also idles the main looper between tries.
 */
package nep.timeline.cirno.screen

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.activity.BackEventCompat
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import nep.timeline.cirno.ApplicationActivity
import nep.timeline.cirno.MainActivity
import nep.timeline.cirno.client.AppPrefs
import nep.timeline.cirno.runtime.AppRuntimeState
import nep.timeline.cirno.runtime.RuntimeFiles
import nep.timeline.cirno.runtime.RuntimeState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI

// Tall enough to show every app of the fixture at once.
@Config(qualifiers = "w360dp-h1000dp")
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * An empty rule: each test launches the activity itself through ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    private val proxy = ProxySelector.getDefault()

    @Before
    fun setUp() = MainScreenFixture.setUp()

    @After
    fun tearDown() {
        // Closed before the fixture restores the proxy, deletes the state file and clears the
        // prefs.
        scenario?.close()
        MainScreenFixture.tearDown(proxy)
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun appsTabShowsTabsAppsAndTheirRuntimeState() {
        launch()
        // This label means the runtime state has been read. 2/2 comes from the chat app's 2 frozen
        // processes out of 2 live ones.
        rule.waitFor("已冻结 (2/2 进程)")
        for (text in listOf("软件列表", "设置", "关于", "Zeta Chat", "后台播放音频中 (1 进程)", "Alpha Notes")) {
            rule.onNodeWithText(text).assertExists()
        }
        // Alpha Notes has no runtime entry, so it is shown as not running.
        assertTrue(rule.onAllNodesWithText("未运行").fetchSemanticsNodes().isNotEmpty())
        // Background first: both running apps come before "Alpha Notes", which is not running.
        val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        // Alpha Notes would come first by label, so it sitting below both shows that the running
        // state is sorted first.
        assertTrue(top("Zeta Chat") < top("Alpha Notes") && top("Mid Music") < top("Alpha Notes"))
    }

    @Test
    fun appsSortByLabelWhenBackgroundFirstIsOff() {
        // Set before launch, so the list is sorted by label from the start: Alpha, Mid, then Zeta.
        AppPrefs.updateSortBackgroundFirst(false)
        launch()
        rule.waitFor("已冻结 (2/2 进程)")
        val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Alpha Notes") < top("Mid Music") && top("Mid Music") < top("Zeta Chat"))
    }

    @Test
    fun openingAnAppShowsItsSettingsAndBackClosesThem() {
        launch()
        rule.waitFor("Mid Music")
        rule.onNodeWithText("Mid Music").performClick()
        rule.waitFor("应用设置")
        rule.onNodeWithText("com.example.music").assertExists()
        // A cancelled predictive back keeps the settings open, a finished one closes them.
        scenario!!.onActivity {
            // Started from the left edge, progressed to 0.5, then cancelled before completion.
            it.onBackPressedDispatcher.dispatchOnBackStarted(BackEventCompat(0f, 0f, 0f, BackEventCompat.EDGE_LEFT))
            it.onBackPressedDispatcher.dispatchOnBackProgressed(BackEventCompat(50f, 0f, 0.5f, BackEventCompat.EDGE_LEFT))
            it.onBackPressedDispatcher.dispatchOnBackCancelled()
        }
        rule.onNodeWithText("应用设置").assertExists()
        // onBackPressed completes a back, which is expected to close the settings.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The list comes back sorted by label and re-sorts once its runtime state is read again.
        rule.waitFor("已冻结 (2/2 进程)")
        rule.onNodeWithText("应用设置").assertDoesNotExist()

        // A long press opens the app's settings in ApplicationActivity.
        rule.onNodeWithText("Zeta Chat").performTouchInput { longClick() }
        scenario!!.onActivity {
            // nextStartedActivity takes the intent that the long press started off the shadow's
            // queue.
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(ApplicationActivity::class.java.name, intent.component?.className)
            assertEquals("com.example.chat", intent.getStringExtra("packageName"))
            assertEquals("Zeta Chat", intent.getStringExtra("appName"))
            // User 0, because the chat app was installed with uid 10100, which falls in user 0.
            assertEquals(0, intent.getIntExtra("userId", -1))
        }
    }

    @Test
    fun aboutShowsVersionAndTheFailedUpdateCheckOffline() {
        launch()
        rule.onNodeWithText("关于").performClick()
        rule.onNodeWithText("版本 1.3.1 (8)").assertExists()
        // No stored check yet, so the automatic check runs; offline it ends in Failed.
        rule.waitFor("检查更新失败")
        // The automatic check records its time even when it fails.
        assertTrue(AppPrefs.lastUpdateCheckAt() > 0)
    }

    @Test
    fun aRecentCheckSkipsTheAutomaticOneButNotTheButton() {
        // A check one minute ago counts as recent, so opening About starts no automatic check and
        // the stored time is left unchanged.
        AppPrefs.markUpdateChecked(System.currentTimeMillis() - 60_000)
        val before = AppPrefs.lastUpdateCheckAt()
        launch()
        rule.onNodeWithText("关于").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("启动时自动检查更新").assertExists()
        assertEquals(before, AppPrefs.lastUpdateCheckAt())
        // The button checks regardless of the stored time, and offline it fails the same way.
        rule.onNodeWithText("立即检查").performClick()
        rule.waitFor("检查更新失败")
    }
}

/**
 * Substring match, so a status text inside a longer label is found. waitUntil throws if nothing
 * matches within 10 s.
 */
internal fun ComposeTestRule.waitFor(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Idles the main looper between checks, so what a screen posts there (a load's result, a save's) runs. */
internal fun ComposeTestRule.waitIdleUntil(seconds: Int = 10, condition: () -> Boolean) {
    // seconds × 10 tries, about 100 ms apart; the default of 10 s gives 100 tries.
    repeat(seconds * 10) {
        waitForIdle()
        // A condition that throws counts as not met yet.
        if (runCatching(condition).getOrDefault(false)) return
        Thread.sleep(100)
    }
    fail("condition not met in $seconds s")
}

/** Fresh AppPrefs, three installed apps, a current RuntimeState.json and no network. */
internal object MainScreenFixture {
    private val stateFile = File(RuntimeFiles.STATE_FILE)

    fun setUp() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Prefs are cleared before init, so AppPrefs loads afresh for this test.
        resetPrefs()
        AppPrefs.init(app)
        // Every connection goes through a closed local port, so the update check fails at once.
        val closedPort = ServerSocket(0).use { it.localPort }
        ProxySelector.setDefault(object : ProxySelector() {
            // Every URI is sent through an HTTP proxy at that closed port, so connection attempts
            // are refused.
            override fun select(uri: URI?) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", closedPort)))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        // The index gives the uids 10100, 10101 and 10102 in this order.
        listOf("com.example.chat" to "Zeta Chat", "com.example.music" to "Mid Music", "com.example.notes" to "Alpha Notes")
            .forEachIndexed { i, (pkg, label) ->
                shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                    packageName = pkg
                    applicationInfo = ApplicationInfo().apply {
                        packageName = pkg
                        nonLocalizedLabel = label
                        uid = 10_100 + i
                    }
                })
            }
        val state = RuntimeState().apply {
            bootTimeMs = RuntimeFiles.bootTimeMs()
            updatedAtMs = System.currentTimeMillis()
            // Only chat and music get runtime entries. Notes has none, so it shows as not running.
            apps = listOf(
                AppRuntimeState().apply { packageName = "com.example.chat"; liveProcesses = 2; frozenProcesses = 2; frozen = true },
                AppRuntimeState().apply { packageName = "com.example.music"; liveProcesses = 1; audio = true },
            )
        }
        stateFile.parentFile!!.mkdirs()
        stateFile.writeText(RuntimeFiles.gson().toJson(state))
    }

    fun tearDown(proxy: ProxySelector?) {
        ProxySelector.setDefault(proxy)
        stateFile.delete()
        // The next test's CirnoApp loads AppPrefs afresh.
        resetPrefs()
    }

    /**
     * Sets AppPrefs' private prefs field to null by reflection; resetPrefs is called before
     * AppPrefs.init in setUp and again in tearDown.
     */
    private fun resetPrefs() =
        AppPrefs::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(AppPrefs, null)
}
