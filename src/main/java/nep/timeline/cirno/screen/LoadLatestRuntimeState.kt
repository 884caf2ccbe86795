/*
 * Fetches the current RuntimeState from RuntimeClient, turning any thrown failure into null.
 */
package nep.timeline.cirno.screen

import nep.timeline.cirno.client.RuntimeClient
import nep.timeline.cirno.runtime.RuntimeState

suspend fun loadLatestRuntimeState(): RuntimeState? {
    return runCatching { RuntimeClient.loadState() }.getOrNull()
}
