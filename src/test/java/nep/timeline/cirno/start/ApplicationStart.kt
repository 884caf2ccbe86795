package nep.timeline.cirno.start

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import nep.timeline.cirno.ApplicationActivity
import nep.timeline.cirno.screen.MainScreenFixture
import nep.timeline.cirno.screen.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.net.ProxySelector

/**
 * Starts ApplicationActivity for an installed app, as the main screen's long press does, prints
 * what it shows and saves target/ApplicationStart.png. Without a config file the screen says so.
 * Run: mvn -B test -Dtest=ApplicationStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp-xhdpi")
@RunWith(RobolectricTestRunner::class)
class ApplicationStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val proxy = ProxySelector.getDefault()
        MainScreenFixture.setUp()
        try {
            val intent = Intent(ApplicationProvider.getApplicationContext(), ApplicationActivity::class.java)
                .putExtra("packageName", "com.example.chat")
                .putExtra("userId", 0)
                .putExtra("appName", "Zeta Chat")
            ActivityScenario.launch<ApplicationActivity>(intent).use { scenario ->
                rule.waitFor("Zeta Chat")
                rule.waitForIdle()
                showScreen(rule, scenario, "ApplicationStart")
            }
        } finally {
            MainScreenFixture.tearDown(proxy)
        }
    }
}
