/*
 * Queues config writes so each submitted block runs in order on one daemon thread while holding a
 * shared public lock.
 */
package nep.timeline.cirno.configs

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

object ConfigWriter {
    /**
     * Public so other code can synchronize on it and not overlap a running write.
     */
    val LOCK = Any()
    private val dispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "CirnoConfigWriter").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failing block from cancelling the scope and later submissions.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    // Runs the block on the single writer thread; failures are swallowed
    fun submit(block: () -> Unit) {
        scope.launch {
            runCatching {
                synchronized(LOCK) {
                    block()
                }
            }
        }
    }
}
