package nep.timeline.cirno.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import nep.timeline.cirno.runtime.RuntimeState

// Reloads the runtime state off the main thread every two seconds.
internal suspend fun refreshRuntimeState(
    runtimeDelegate: MutableState<RuntimeState>,
) {
    // Never returns normally; it loops until the calling coroutine is cancelled, which delay or
    // withContext will observe.
    while (true) {
        val runtime = withContext(Dispatchers.IO) { fetchRuntimeState() }
        runtimeDelegate.value = runtime
        delay(2000L)
    }
}
