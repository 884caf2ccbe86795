/*
 * Checks that a config file that fails to parse sets GlobalVars.configCorrupted, and that while
 * the flag is set neither the app's option store nor the module's reload writes over the file. It
 * then checks that clearing the flag lets saveConfigSU replace the file with one that parses.
 */
package nep.timeline.cirno.configs

import android.os.Looper
import java.io.File
import nep.timeline.cirno.GlobalVars
import nep.timeline.cirno.ModuleFixtures
import nep.timeline.cirno.client.AppOptionsStore
import nep.timeline.cirno.configs.checkers.AppConfigs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    private val file = File(GlobalVars.CONFIG_DIR, ConfigManager.CONFIG_FILE_NAME)

    @After
    fun tearDown() {
        file.delete()
        ModuleFixtures.reset()
    }

    @Test
    fun corruptedConfigIsNotOverwrittenUntilTheFlagIsCleared() {
        // Cut off while edited by hand.
        val broken = "{\"applicationSettings\": {\"whiteApps\": [\"com.example.app#0\""
        file.parentFile!!.mkdirs()
        file.writeText(broken)

        // load returns false and raises the flag instead of replacing the broken file.
        assertFalse(AppOptionsStore.load())
        assertTrue(GlobalVars.configCorrupted)

        var saved: Boolean? = null
        AppOptionsStore.update("com.example.app", 0, { enabled = false }) { saved = it }
        // Polls up to 100 times, 20 ms apart, idling the main looper so a callback queued on it
        // can run.
        repeat(100) {
            if (saved == null) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        assertEquals(false, saved)
        // The module keeps its settings and does not write the file either.
        ConfigManager.manager.reloadIfChanged()
        assertEquals(broken, file.readText())

        // "Write anyway": with the flag cleared the save goes through and the file parses again.
        GlobalVars.configCorrupted = false
        assertTrue(ConfigManager.manager.saveConfigSU())
        GlobalVars.applicationSettings = null
        // With applicationSettings cleared, this read has to come from the file just saved.
        assertTrue(ConfigManager.manager.readConfigSU())
        assertFalse(AppConfigs.isFreezeEnabled("com.example.app", 0))
    }
}
