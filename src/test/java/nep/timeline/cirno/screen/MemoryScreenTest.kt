/*
 * Drives MemoryActivity under Robolectric against the real config file. Each test writes JSON into
 * the config folder, launches the activity and clicks controls by their visible text. It then
 * polls the file until the screen's saved change appears. memory() re-reads and parses the file on
 * each call and gives null while the file is missing or invalid, so waitFor can loop on it without
 * throwing. reset and cleanUp clear the process-wide GlobalVars settings around every test, and
 * cleanUp removes only the folders this test made.
 */
package nep.timeline.cirno.screen

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import kotlinx.coroutines.Dispatchers
import nep.timeline.cirno.GlobalVars
import nep.timeline.cirno.MemoryActivity
import nep.timeline.cirno.configs.ConfigManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryScreenTest {
    // Effects run on the main thread, as in the app (the default test dispatcher resumes the
    // screen's coroutines on the IO thread).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(Dispatchers.Main)

    /**
     * This is the real config path, not a temp folder: the screen shows what it finds here, so the
     * test's JSON has to be written to this place.
     */
    private val dir = File(GlobalVars.CONFIG_DIR)
    private val config = File(dir, ConfigManager.CONFIG_FILE_NAME)
    /**
     * This is read when the test instance is created, before start() calls mkdirs. cleanUp then
     * deletes the folder only when this test made it. File.delete fails on a folder that still
     * holds files, so other content survives.
     */
    private val dirExisted = dir.exists()
    /**
     * Recorded so that cleanUp removes the log folder only when it appeared during this test.
     */
    private val logExisted = File(GlobalVars.LOG_DIR).exists()
    private var scenario: ActivityScenario<MemoryActivity>? = null

    @Before
    fun reset() {
        // These settings live in process-wide GlobalVars. Without clearing them, a test would see
        // the config the previous test loaded instead of the file it wrote. configCorrupted would
        // likewise stay set after the corrupted-config test.
        GlobalVars.globalSettings = null
        GlobalVars.applicationSettings = null
        GlobalVars.configCorrupted = false
    }

    @After
    fun cleanUp() {
        // The activity is closed first. Then the config, the log folder and the config folder go
        // in that order, since a folder can only be deleted once it is empty. scenario is still
        // null if a test failed before start().
        scenario?.close()
        config.delete()
        if (!logExisted) File(GlobalVars.LOG_DIR).delete()
        if (!dirExisted) dir.delete()
        reset()
    }

    /**
     * The file must be in place before the launch, because the screen loads it while starting. The
     * folder is made first, since writeText does not create parent folders.
     */
    private fun start(json: String) {
        dir.mkdirs()
        config.writeText(json)
        scenario = ActivityScenario.launch(MemoryActivity::class.java)
    }

    /**
     * Any failure becomes null rather than an exception: an unreadable file, text that is not
     * JSON, or a missing globalSettings or memory object. With "{ not json" it stays null until
     * the screen overwrites the file.
     */
    private fun memory(): JsonObject? = runCatching {
        JsonParser.parseString(config.readText()).asJsonObject
            .getAsJsonObject("globalSettings").getAsJsonObject("memory")
    }.getOrNull()

    private fun waitFor(check: () -> Boolean) = rule.waitIdleUntil(30, check)

    private fun waitForText(text: String) = waitFor {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * performScrollTo brings the node into the visible area before the click.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun showsTheConfigAndSavesAChangedValueAndAPreset() {
        // Only dryRun and cooldownMs are given; every other memory field comes from the screen's
        // defaults. The later checks rely on those defaults: enabled goes from on to off, and
        // maxBytesPerApp ends at 268435456.
        start("""{"globalSettings":{"memory":{"dryRun":true,"cooldownMs":20000}}}""")
        waitForText("20000")
        // Both the label and the field carry the text "回收冷却 (毫秒)". Only the editable field has a
        // set-text action, so this picks the field and checks its value.
        rule.onNode(hasText("回收冷却 (毫秒)") and hasSetTextAction()).assert(hasText("20000"))
        rule.onNode(hasText("试运行") and isToggleable()).assertIsOn()

        click("启用内存回收")
        // Saving happens asynchronously, so the test polls the file. get returns null until the
        // key is written, and the safe calls turn that into a false check instead of a crash.
        waitFor { memory()?.get("enabled")?.asBoolean == false }
        rule.onNode(hasText("启用内存回收") and isToggleable()).assertIsOff()

        click("激进")
        // The "激进" preset replaces the cooldown of 20000 with 8000.
        waitFor { memory()?.get("cooldownMs")?.asInt == 8000 }
        rule.onNodeWithText("激进").assertIsSelected()
        // 预设只改调参字段, 其他设置保持原样
        assertEquals(true, memory()!!.get("dryRun").asBoolean)
        // 256 × 1024 × 1024 = 268435456 bytes, read back as a long.
        assertEquals(256L * 1024 * 1024, memory()!!.get("maxBytesPerApp").asLong)
    }

    @Test
    fun reclaimOnceRaisesRequestSeq() {
        // One click must raise requestSeq by exactly one in the file: 5 becomes 6.
        start("""{"globalSettings":{"memory":{"requestSeq":5}}}""")
        // This config has no distinctive value to wait for, so the button label "刷新状态" signals
        // that the screen has finished loading.
        waitForText("刷新状态")
        click("立即回收一次")
        waitFor { memory()?.get("requestSeq")?.asLong == 6L }
    }

    @Test
    fun restoreDefaultsOnlyAfterConfirmation() {
        // enabled false and cooldownMs 20000 differ from the defaults, while requestSeq is a
        // counter. After the restore is confirmed, cooldownMs must reach 15000 and enabled must be
        // true, but requestSeq must stay 3.
        start("""{"globalSettings":{"memory":{"enabled":false,"cooldownMs":20000,"requestSeq":3}}}""")
        waitForText("20000")
        click("恢复默认设置")
        // Cancelling must leave the file as it was. waitForIdle lets any pending save run before
        // the check, so an unchanged 20000 is meaningful.
        rule.onNodeWithText("取消").performClick()
        rule.waitForIdle()
        assertEquals(20000, memory()!!.get("cooldownMs").asInt)

        click("恢复默认设置")
        rule.onNodeWithText("恢复默认").performClick()
        waitFor { memory()?.get("cooldownMs")?.asInt == 15000 }
        assertEquals(true, memory()!!.get("enabled").asBoolean)
        assertEquals(3L, memory()!!.get("requestSeq").asLong)
    }

    @Test
    fun corruptedConfigIsOverwrittenOnlyAfterWriteAnyway() {
        // Invalid JSON makes the screen offer the write-anyway button, which the next line waits
        // for.
        start("{ not json")
        waitForText("仍要写入（覆盖损坏的配置）")
        click("试运行")
        rule.waitForIdle()
        // A toggle click alone must not touch the corrupted file. The fixed pause gives any
        // asynchronous write time to land, so the unchanged text below shows that no write was
        // made.
        Thread.sleep(300)
        assertEquals("{ not json", config.readText())

        click("仍要写入（覆盖损坏的配置）")
        // Only this button writes. memory() turns non-null once valid JSON has replaced the
        // corrupted text.
        waitFor { memory() != null }
        assertEquals(false, memory()!!.get("dryRun").asBoolean)
        // Writing anyway also clears the process-wide corrupted flag.
        assertEquals(false, GlobalVars.configCorrupted)
    }

    @Test
    fun updateCheckOfflineShowsItsFailure() {
        // Every connection goes to a closed local port instead of the update mirrors.
        val port = ServerSocket(0).use { it.localPort }
        // The process-wide selector is saved here and restored in finally, so later tests in the
        // same JVM connect normally again.
        val default = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // ServerSocket(0) picked a free port and closed it at once. Every proxied connection
            // is therefore refused quickly instead of running into a timeout.
            override fun select(uri: URI?) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        try {
            start("{}")
            click("检查更新")
            // substring = true matches any text that contains "检查更新失败", whatever detail follows
            // it.
            waitFor { rule.onAllNodesWithText("检查更新失败", substring = true).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            ProxySelector.setDefault(default)
        }
    }
}
