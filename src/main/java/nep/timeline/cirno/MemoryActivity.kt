/*
 * Shows MemoryScreen edge to edge as the activity's whole content; unlike ApplicationActivity, it
 * applies no CirnoTheme or AppBackground wrapper.
 */
package nep.timeline.cirno

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import nep.timeline.cirno.screen.MemoryScreen

class MemoryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { MemoryScreen() }
    }
}
