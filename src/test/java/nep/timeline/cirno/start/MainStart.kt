/*
 * Launches MainActivity with MainScreenFixture's data and steps through the apps, about and
 * settings tabs. For each tab it prints the texts and saves a screenshot under target. showScreen
 * and saveScreenshot are also used by the other start classes in this package. showScreen gathers
 * strings by walking the unmerged semantics tree through texts, then calls saveScreenshot.
 * saveScreenshot draws the activity's decor view into a bitmap and writes it as a PNG. The fixture
 * is torn down in finally with the proxy selector that was in place before setUp.
 */
package nep.timeline.cirno.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import nep.timeline.cirno.MainActivity
import nep.timeline.cirno.screen.MainScreenFixture
import nep.timeline.cirno.screen.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.ProxySelector

/**
 * Starts MainActivity with three installed apps and a current RuntimeState.json, prints what each
 * tab shows and saves screenshots to target/MainStart-*.png.
 * Run: mvn -B test -Dtest=MainStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
@RunWith(RobolectricTestRunner::class)
class MainStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // The selector is read before the fixture runs, so tearDown gets back the one that was
        // there first.
        val proxy = ProxySelector.getDefault()
        MainScreenFixture.setUp()
        try {
            // use closes the scenario even when a wait fails.
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                rule.waitFor("已冻结")
                show(scenario, "apps")
                rule.onNodeWithText("关于").performClick()
                // The screenshot waits until the about tab shows its update-check failure, so it
                // captures a settled screen.
                rule.waitFor("检查更新失败")
                show(scenario, "about")
                rule.onNodeWithText("设置").performClick()
                // Settings has no text worth waiting for here, so waiting for idle is enough.
                rule.waitForIdle()
                show(scenario, "settings")
            }
        } finally {
            MainScreenFixture.tearDown(proxy)
        }
    }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) =
        showScreen(rule, scenario, "MainStart-$name")
}

/** Prints the texts a started screen shows and saves it as target/NAME.png. */
internal fun <A : Activity> showScreen(rule: ComposeTestRule, scenario: ActivityScenario<A>, name: String) {
    println("=== $name:")
    // useUnmergedTree keeps each text node separate, so every string prints on its own line rather
    // than merged into a parent.
    texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    println("=== screenshot: ${saveScreenshot(scenario, name)}")
}

/** Saves what a started screen shows as target/NAME.png and returns that file. */
internal fun <A : Activity> saveScreenshot(scenario: ActivityScenario<A>, name: String): File {
    // The path is relative to the working directory, so a Maven run writes into the project's
    // target folder. absoluteFile makes the printed path complete.
    val file = File("target", "$name.png").absoluteFile
    file.parentFile.mkdirs()
    scenario.onActivity { activity ->
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size. The classes' NATIVE graphics mode is
        // what lets draw produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // For PNG, which is lossless, the quality value of 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    return file
}

/**
 * Texts are collected in pre-order: a node's own texts come before its children's, so the output
 * follows the screen from the root down.
 */
private fun texts(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.children.flatMap { texts(it) }
