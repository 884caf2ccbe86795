package nep.timeline.cirno

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import nep.timeline.cirno.client.AppPrefs
import nep.timeline.cirno.ui.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CirnoAppTest {
    @Test
    fun appPrefsReadsBackAStoredPreference() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        assertTrue(app is CirnoApp)
        // AppPrefs outlives one test's application: load it afresh, as at a start.
        val prefs = AppPrefs::class.java.getDeclaredField("prefs").apply { isAccessible = true }
        prefs.set(AppPrefs, null)
        AppPrefs.init(app)
        AppPrefs.updateThemeMode(ThemeMode.LIGHT)
        AppPrefs.updateThemeMode(ThemeMode.DARK)
        // A fresh load, as after a restart, reads the stored value back.
        prefs.set(AppPrefs, null)
        AppPrefs.init(app)
        assertEquals(ThemeMode.DARK, AppPrefs.themeMode)
        assertEquals(ThemeMode.DARK.value, app.getSharedPreferences("cirno_ui_prefs", Context.MODE_PRIVATE).getInt("theme_mode", -1))
    }
}
