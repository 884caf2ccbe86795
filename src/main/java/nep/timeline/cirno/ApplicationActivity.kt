/*
 * Hosts ApplicationScreen edge to edge, wrapped in CirnoTheme and AppBackground, and passes this
 * activity instance so the screen can call back into it.
 */
package nep.timeline.cirno

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import nep.timeline.cirno.screen.ApplicationScreen
import nep.timeline.cirno.ui.AppBackground
import nep.timeline.cirno.ui.CirnoTheme

class ApplicationActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the window draws behind the system bars from the first
        // frame.
        enableEdgeToEdge()
        setContent {
            CirnoTheme {
                AppBackground {
                    ApplicationScreen(activity = this@ApplicationActivity)
                }
            }
        }
    }
}
