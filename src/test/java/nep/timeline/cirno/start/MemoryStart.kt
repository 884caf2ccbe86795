/*
 * Launches MemoryActivity against the real config path, prints its semantics tree as an indented
 * outline and saves a screenshot. Every folder or file that was missing before the run is
 * recorded. After the run, each is deleted in reverse order, so files go before their folders. The
 * dump happens only after GlobalVars.globalSettings is non-null and the UI is idle.
 */
package nep.timeline.cirno.start

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import nep.timeline.cirno.GlobalVars
import nep.timeline.cirno.MemoryActivity
import nep.timeline.cirno.configs.ConfigManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts MemoryActivity (the memory-reclaim settings screen) under Robolectric, prints the texts
 * it shows and saves target/memory-screen.png:
 *     mvn -B test -Dtest=MemoryStart -Dsurefire.failIfNoSpecifiedTests=false
 * Without a config file under /data/misc/CirnoRecycle it shows a sample one and removes it after.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2100dp-mdpi")
class MemoryStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val dir = File(GlobalVars.CONFIG_DIR)
        val config = File(dir, ConfigManager.CONFIG_FILE_NAME)
        val created = mutableListOf<File>()
        // Only what is missing now is recorded, in parent-before-child order. The log folder is
        // listed too, so one made during the run is removed.
        listOf(dir, File(GlobalVars.LOG_DIR), config).filterNotTo(created) { it.exists() }
        // An existing config is left untouched and shown as it is.
        if (!config.exists()) {
            dir.mkdirs()
            config.writeText("""{"globalSettings":{"memory":{"dryRun":true,"cooldownMs":20000}}}""")
        }
        try {
            val scenario = ActivityScenario.launch(MemoryActivity::class.java)
            rule.waitUntil(60_000) { GlobalVars.globalSettings != null }
            rule.waitForIdle()
            println("== MemoryActivity shows (${config.path}) ==")
            printNode(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), 0)
            println("== screenshot: ${saveScreenshot(scenario, "memory-screen")} ==")
        } finally {
            // The list is reversed so the config goes before the folder that holds it, since
            // File.delete cannot remove a folder that still has files.
            created.reversed().forEach { it.delete() }
        }
    }

    /**
     * Only nodes with something to show get a line, and their children are indented one step
     * further. Bare containers pass their depth on unchanged. For example, a text inside two empty
     * wrappers prints at depth 0, and its child prints at depth 1.
     */
    private fun printNode(node: SemanticsNode, depth: Int) {
        val c = node.config
        // Markers tell the kinds apart: [..] is editable text, (..) a content description, <..> a
        // toggle state, and <selected> appears only when Selected is true.
        val texts = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
            c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" } +
            listOfNotNull(c.getOrNull(SemanticsProperties.ToggleableState)?.let { "<$it>" }) +
            listOfNotNull(c.getOrNull(SemanticsProperties.Selected)?.takeIf { it }?.let { "<selected>" })
        val next = if (texts.isEmpty()) depth else {
            println("  ".repeat(depth) + texts.joinToString(" "))
            depth + 1
        }
        node.children.forEach { printNode(it, next) }
    }
}
