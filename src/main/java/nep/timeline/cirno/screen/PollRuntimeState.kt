package nep.timeline.cirno.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import nep.timeline.cirno.runtime.RuntimeState

/**
 * Never returns on its own; it runs until the calling coroutine is cancelled.
 */
suspend fun pollRuntimeState(runtimeDelegate: MutableState<RuntimeState?>) {
    while (true) {
        // A failed load overwrites the previous state with null.
        runtimeDelegate.value = withContext(Dispatchers.IO) { loadRuntimeState() }
        // Pause 2 seconds between loads.
        delay(2_000)
    }
}
