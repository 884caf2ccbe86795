package nep.timeline.cirno.screen

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

private class MainScreenBackProgressCollector(
    private val backProgressDelegate: MutableFloatState,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        // Clamped so the stored progress always stays within 0..1, whatever the event reports.
        backProgressDelegate.floatValue = value.progress.coerceIn(0f, 1f)
    }
}
