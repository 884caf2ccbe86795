/*
 * Exercises the Settings tab of MainActivity under Robolectric with the network cut off. Before
 * each test, noNetwork routes every proxied connection to a closed local port, and tearDown
 * restores the saved selector. launch nulls AppPrefs' private prefs field by reflection, calls
 * AppPrefs.init and starts a fresh activity. A second launch in one test therefore sees only what
 * was stored, as a restarted process would. Tests click by visible text, then check AppPrefs,
 * files under filesDir, Robolectric's records of started activities and toasts. The millet test
 * writes a shell script for the card to run.
 */
package nep.timeline.cirno.screen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import nep.timeline.cirno.MainActivity
import nep.timeline.cirno.MemoryActivity
import nep.timeline.cirno.client.AppPrefs
import nep.timeline.cirno.ui.ThemeMode
import nep.timeline.cirno.ui.hasCustomBackground
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import javax.imageio.ImageIO

// Tall enough to show the whole Settings tab without scrolling; the default width, as at 360dp and
// wider a text field in a dialog kept Robolectric from ever getting idle.
@Config(qualifiers = "w320dp-h3000dp")
@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    // Effects run on the main thread as in the app (the default test dispatcher would resume the
    // card's coroutines, and so its toasts, on the IO thread).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(Dispatchers.Main)

    /**
     * The application context serves both for AppPrefs.init and for reaching the shadow content
     * resolver.
     */
    private val app: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * This is read when the instance is created, before noNetwork replaces the selector, so
     * tearDown puts back the real one.
     */
    private val proxy = ProxySelector.getDefault()
    /**
     * The field is made accessible once here. Setting it to null makes the next AppPrefs.init load
     * from SharedPreferences again.
     */
    private val prefsField = AppPrefs::class.java.getDeclaredField("prefs").apply { isAccessible = true }
    /**
     * The socket is bound and closed at once, so nothing listens on this port and connections to
     * it are refused.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    // The update check and the card's online thumbnails start on their own; every connection goes
    // through a closed local port instead of the network.
    @Before
    fun noNetwork() = ProxySelector.setDefault(object : ProxySelector() {
        override fun select(uri: URI?) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", closedPort)))
        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
    })

    @After
    fun tearDown() {
        scenario?.close()
        // Restoring the selector keeps the closed-port proxy from reaching later test classes in
        // the same JVM.
        ProxySelector.setDefault(proxy)
        // The next test's CirnoApp loads AppPrefs afresh instead of keeping these values.
        prefsField.set(AppPrefs, null)
    }

    /** Loads AppPrefs afresh from SharedPreferences, as a new process would, and opens Settings. */
    private fun launch() {
        // The old activity is closed first, so only one MainActivity is alive when the next one
        // reads the reloaded AppPrefs.
        scenario?.close()
        prefsField.set(AppPrefs, null)
        AppPrefs.init(app)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Every test starts on the Settings tab.
        click("设置")
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * This waits up to ten seconds. substring = true lets it match text that is part of a longer
     * label or message.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun settingsAreStoredAndSurviveARestart() {
        launch()
        // No click waits for its save. The assertions come after the relaunch, which reads only
        // stored values.
        click("深色")
        click("自定义")
        // The colour field starts at the default seed "#4A90D9". The new value takes effect only
        // through the 应用 button.
        rule.onNodeWithText("#4A90D9").performTextReplacement("#00FF00")
        click("应用")
        click("动态取色 (Monet)")
        click("自动检查更新")
        click("后台优先排序")
        click("显示未运行进程")

        launch()
        assertEquals(ThemeMode.DARK, AppPrefs.themeMode)
        // "#00FF00" is stored with full alpha as 0xFF00FF00. toInt turns that into the negative
        // Int -16711936.
        assertEquals(0xFF00FF00.toInt(), AppPrefs.themeSeed)
        assertTrue(AppPrefs.monetEnabled)
        // One click each left all three switches off, so the OR of the three must be false.
        assertFalse(AppPrefs.autoCheckUpdate || AppPrefs.sortBackgroundFirst || AppPrefs.showInactiveProcesses)
        // This checks that the relaunched switch shows the stored value, not just the preference.
        rule.onNodeWithText("自动检查更新").assertIsOff()
    }

    @Test
    fun aValueThatIsNoColourIsNotApplied() {
        launch()
        click("自定义")
        rule.onNodeWithText("#4A90D9").performTextReplacement("blau")
        // For a value that is not a colour, 应用 is disabled. The click must then leave the seed at
        // DEFAULT_SEED.
        rule.onNodeWithText("应用").assertIsNotEnabled().performClick()
        assertEquals(AppPrefs.DEFAULT_SEED, AppPrefs.themeSeed)
    }

    @Test
    fun theMemoryEntryOpensMemoryActivity() {
        launch()
        click("内存回收设置")
        scenario!!.onActivity {
            // Robolectric records the started intent instead of running the activity, and its
            // component must name MemoryActivity.
            assertEquals(MemoryActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun aPickedImageBecomesTheBackgroundAndIsRemoved() {
        // An 8×8 PNG is encoded with ImageIO to stand as the picked file. Its exact bytes are
        // compared with the stored copy later.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val uri = Uri.parse("content://media.test/picked.png")
        // The shadow resolver returns a new stream over these bytes each time the uri is opened.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { png.inputStream() }
        launch()
        click("启用自定义背景")
        click("选择本地图片")
        scenario!!.onActivity {
            // The picker is started for a result. The test answers it with RESULT_OK and the uri,
            // as a document picker would.
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The 移除 button appearing marks the copy as finished.
        waitFor("移除")
        val stored = File(AppPrefs.backgroundImagePath!!)
        // The image is copied into filesDir/background rather than kept as a uri, so the file's
        // bytes can be compared.
        assertEquals(File(app.filesDir, "background"), stored.parentFile)
        assertTrue(stored.readBytes().contentEquals(png))
        assertEquals("背景已应用", ShadowToast.getTextOfLatestToast())
        assertTrue(hasCustomBackground())

        click("移除")
        assertNull(AppPrefs.backgroundImagePath)
        // Removal both clears the preference and deletes the copied file.
        assertFalse(stored.exists())
    }

    @Test
    fun aLinkWithoutHttpsIsRefusedAndAFailedDownloadSaysSo() {
        launch()
        click("启用自定义背景")
        click("导入网络图片")
        // A plain http link is refused before any download, with an inline message.
        rule.onNodeWithText("图片链接").performTextReplacement("http://127.0.0.1:$closedPort/a.png")
        click("下载并应用")
        rule.onNodeWithText("链接需要以 https:// 开头").assertExists()

        // With https the download is attempted and fails at the closed port, so no path is stored.
        rule.onNodeWithText("图片链接").performTextReplacement("https://127.0.0.1:$closedPort/a.png")
        click("下载并应用")
        waitFor("下载或解码失败")
        assertNull(AppPrefs.backgroundImagePath)
    }

    @Test
    fun milletCardShowsWhatTheScriptReportsAndSwitchesIt() {
        // MilletControl runs this path through the root shell; the script keeps its state in a file.
        val dir = File("/data/adb/modules/cirno_recycle_plus")
        // This collects the folders on the path that do not exist yet, deepest first. finally can
        // then delete exactly those, each after its children have gone.
        val created = generateSequence(dir) { it.parentFile }.filter { !it.exists() }.toList()
        dir.mkdirs()
        // The status command prints key=value lines. The disabled state is kept as a file named
        // off, so disable then enable round-trips. ${'$'} puts a literal $ into the script, so
        // Kotlin does not expand $1 or $f.
        File(dir, "millet_ctl.sh").writeText(
            """
            f=${dir.path}/off
            case "${'$'}1" in
              disable) touch ${'$'}f; echo MILLET_DISABLED=1 ;;
              enable) rm -f ${'$'}f; echo MILLET_DISABLED=0 ;;
              status) echo MODULE=1; echo XIAOMI=1; echo MILLET_DETECTED=1; echo BACKUP=1
                [ -f ${'$'}f ] && echo MILLET_DISABLED=1 || echo MILLET_DISABLED=0 ;;
            esac
            """.trimIndent(),
        )
        try {
            launch()
            // The card reports running while the off file is absent. It reports disabled after 禁用
            // creates the file, and running again after 恢复 removes it.
            waitFor("已检测到 millet，运行中")
            click("禁用 millet")
            waitFor("已检测到 millet，已禁用")
            click("恢复 millet")
            waitFor("已检测到 millet，运行中")
        } finally {
            dir.deleteRecursively()
            created.forEach { it.delete() }
        }
    }
}
