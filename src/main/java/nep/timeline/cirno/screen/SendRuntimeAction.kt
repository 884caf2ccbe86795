/*
 * Wraps the caller's fields in a single RuntimeAction and sends it through RuntimeClient, along
 * with the lastActionSeq read from shared Compose state.
 */
package nep.timeline.cirno.screen

import androidx.compose.runtime.MutableState
import nep.timeline.cirno.client.RuntimeClient
import nep.timeline.cirno.runtime.RuntimeAction
import nep.timeline.cirno.runtime.RuntimeState

/**
 * Sends exactly one action and returns the seq from RuntimeClient.sendActions, null when nothing
 * was sent.
 */
suspend fun sendRuntimeAction(
    type: String,
    packageName: String,
    userId: Int,
    pid: Int,
    startTime: Long,
    runtimeState: MutableState<RuntimeState?>
): Long? {
    val action = RuntimeAction().apply {
        this.type = type
        this.packageName = packageName
        this.userId = userId
        this.pid = pid
        this.startTime = startTime
    }
    // runtimeState is only read here, never written; before any state has loaded, 0L is passed as
    // the previous sequence.
    return RuntimeClient.sendActions(
        listOf(action),
        runtimeState.value?.lastActionSeq ?: 0L
    )
}
