/*
 * Reads and writes JSON runtime files in the config directory through SuFile. loadState returns
 * the stored runtime state only when it comes from the current boot and was refreshed recently,
 * and it records a reason in lastError otherwise. findApp picks one package and user entry out of
 * that state. sendActions merges new actions into the pending actions file under a strictly
 * increasing sequence number and returns that number.
 */
package nep.timeline.cirno.client

import com.topjohnwu.superuser.io.SuFile
import nep.timeline.cirno.GlobalVars
import nep.timeline.cirno.runtime.AppRuntimeState
import nep.timeline.cirno.runtime.RuntimeAction
import nep.timeline.cirno.runtime.RuntimeActions
import nep.timeline.cirno.runtime.RuntimeFiles
import nep.timeline.cirno.runtime.RuntimeState
import nep.timeline.cirno.utils.RWUtils

object RuntimeClient {

    private const val MAX_PENDING_ACTIONS = 16
    private const val MAX_STATE_AGE_MS = 90_000L

    /**
     * Cleared when the state is simply absent, blank or from another boot, and set on a parse
     * failure, expiry or thrown error; marked volatile so other threads see the latest value.
     */
    @Volatile
    var lastError: String? = null
        private set

    fun loadState(): RuntimeState? {
        return try {
            val file = SuFile(GlobalVars.CONFIG_DIR, RuntimeFiles.STATE_FILE_NAME)
            if (!file.exists()) {
                lastError = null
                return null
            }
            val json = RWUtils.readConfig(file)
            if (json.isNullOrBlank()) {
                lastError = null
                return null
            }
            val state = runCatching { RuntimeFiles.gson().fromJson(json, RuntimeState::class.java) }.getOrNull()
            if (state == null) {
                lastError = "运行状态文件解析失败"
                return null
            }
            // State written during a previous boot is ignored
            val stale = kotlin.math.abs(state.bootTimeMs - RuntimeFiles.bootTimeMs()) > RuntimeFiles.BOOT_TIME_TOLERANCE_MS
            if (stale) {
                lastError = null
                return null
            }
            // A zero or negative timestamp, or one older than 90 seconds, counts as expired; for
            // example, a state updated 100 000 ms ago is rejected.
            if (state.updatedAtMs <= 0 || System.currentTimeMillis() - state.updatedAtMs > MAX_STATE_AGE_MS) {
                lastError = "运行状态已过期 (模块可能没有在运行)"
                return null
            }
            lastError = null
            state
        } catch (t: Throwable) {
            lastError = t.message
            null
        }
    }

    fun findApp(state: RuntimeState?, packageName: String, userId: Int): AppRuntimeState? {
        return state?.apps?.firstOrNull { it.packageName == packageName && it.userId == userId }
    }

    /**
     * Synchronized so that concurrent callers in this process cannot interleave the read, merge
     * and write of the actions file.
     */
    @Synchronized
    fun sendActions(actions: List<RuntimeAction>, executedSeq: Long = 0L): Long? {
        if (actions.isEmpty()) return null
        return runCatching {
            val file = SuFile(GlobalVars.CONFIG_DIR, RuntimeFiles.ACTIONS_FILE_NAME)
            val existingList = mutableListOf<RuntimeAction>()
            // lastSeq is the stored sequence number, or 0 when the file is missing, blank or
            // unparsable.
            val lastSeq = if (file.exists()) {
                val existingJson = runCatching { RWUtils.readConfig(file) }.getOrNull()
                if (existingJson.isNullOrBlank()) {
                    0L
                } else {
                    val existingActions = runCatching {
                        RuntimeFiles.gson().fromJson(existingJson, RuntimeActions::class.java)
                    }.getOrNull()
                    if (existingActions != null) {
                        // Keep pending actions from this boot that have not been executed yet
                        runCatching {
                            // Old actions survive only if they come from this boot and their
                            // stored seq is greater than executedSeq.
                            if (kotlin.math.abs(existingActions.bootTimeMs - RuntimeFiles.bootTimeMs()) <= RuntimeFiles.BOOT_TIME_TOLERANCE_MS &&
                                existingActions.seq > executedSeq
                            ) {
                                existingList.addAll(existingActions.actions.orEmpty())
                            }
                        }
                        // The stored seq is returned even when its actions are dropped, so the new
                        // seq still exceeds it.
                        existingActions.seq
                    } else {
                        0L
                    }
                }
            } else {
                0L
            }
            var newSeq = System.currentTimeMillis()
            // Keeps the sequence strictly increasing: at time 1000 with lastSeq 1000 the result is
            // 1001, while with lastSeq 500 it is 1000.
            val nextSeq = if (lastSeq in 1L until Long.MAX_VALUE && lastSeq >= newSeq) lastSeq + 1L else newSeq
            if (nextSeq > 0L) newSeq = nextSeq
            val pendingActions = mutableListOf<RuntimeAction>()
            // For 10 new actions, only the newest 6 old ones are kept; with 16 or more new
            // actions, no old ones are kept.
            val retainedCount = (MAX_PENDING_ACTIONS - actions.size).coerceAtLeast(0)
            if (existingList.size > retainedCount) {
                pendingActions.addAll(existingList.subList(existingList.size - retainedCount, existingList.size))
            } else {
                pendingActions.addAll(existingList)
            }
            pendingActions.addAll(actions)
            val mergedActions = RuntimeActions().apply {
                bootTimeMs = RuntimeFiles.bootTimeMs()
                seq = newSeq
                this.actions = pendingActions
            }
            RWUtils.writeStringToFileSUAtomic(file, RuntimeFiles.gson().toJson(mergedActions))
            newSeq
        }.onFailure { lastError = it.message }.getOrNull()
    }
}
