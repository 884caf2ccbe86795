package nep.timeline.cirno.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nep.timeline.cirno.runtime.RuntimeState

/**
 * Single reload; a failed load clears the held state to null.
 */
suspend fun refreshRuntimeState(runtimeDelegate: MutableState<RuntimeState?>) {
    runtimeDelegate.value = withContext(Dispatchers.IO) { loadLatestRuntimeState() }
}
