package nep.timeline.cirno.screen

import nep.timeline.cirno.client.RuntimeClient
import nep.timeline.cirno.runtime.RuntimeState

/**
 * Any exception while loading becomes null, so callers see no state.
 */
internal suspend fun loadRuntimeState(): RuntimeState? = runCatching {
    RuntimeClient.loadState()
}.getOrNull()
