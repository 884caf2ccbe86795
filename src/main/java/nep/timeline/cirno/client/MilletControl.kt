/*
 * Runs a shell script inside the module directory through a libsu root shell to read or switch
 * Millet state, always on the IO dispatcher. status() turns the script's KEY=VALUE output lines
 * into a Status, while disable() and enable() share runAction(), which reads the combined output
 * text into an ActionResult. Each path checks for root first and returns default-valued results
 * when root is missing or the shell command throws.
 */
package nep.timeline.cirno.client

import com.topjohnwu.superuser.Shell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 通过 root 调用模块内的 millet_ctl.sh，查询或切换 Millet 状态。
 */
object MilletControl {

    private const val MODULE_ID = "cirno_recycle_plus"
    private const val SCRIPT = "/data/adb/modules/$MODULE_ID/millet_ctl.sh"

    data class Status(
        val root: Boolean = false,
        val moduleInstalled: Boolean = false,
        val xiaomi: Boolean = false,
        val detected: Boolean = false,
        val disabled: Boolean = false,
        val otherModule: Boolean = false,
        val kernelLoaded: Boolean = false,
        val backup: Boolean = false,
        val raw: String = "",
    )

    data class ActionResult(val ok: Boolean, val output: String, val disabled: Boolean?)

    /** 执行脚本的 status 子命令，并把输出中的 KEY=VALUE 行解析为状态。 */
    suspend fun status(): Status = withContext(Dispatchers.IO) {
        val canRoot = runCatching { Shell.getShell().isRoot }.getOrDefault(false)
        if (!canRoot) return@withContext Status()

        val result = runCatching {
            // If the script is missing or exits non-zero, the echoed MODULE=0 line makes
            // moduleInstalled false; stderr is dropped so only KEY=VALUE lines reach the parser.
            Shell.cmd(
                "[ -f $SCRIPT ] && sh $SCRIPT status 2>/dev/null || echo MODULE=0"
            ).exec()
        }.getOrNull()
            ?: return@withContext Status(root = true)

        val map = result.out.mapNotNull {
            val i = it.indexOf('=')
            // i <= 0 skips lines with no '=' or a leading '='; splitting at the first '=' maps
            // "A=b=c" to A -> "b=c", and toMap keeps the last value for a repeated key.
            if (i <= 0) null else it.substring(0, i) to it.substring(i + 1)
        }.toMap()

        /**
         * Only the exact value "1" yields true; missing keys or values such as "yes" give false.
         */
        Status(
            root = true,
            moduleInstalled = map["MODULE"] == "1",
            xiaomi = map["XIAOMI"] == "1",
            detected = map["MILLET_DETECTED"] == "1",
            disabled = map["MILLET_DISABLED"] == "1",
            otherModule = map["OTHER_MODULE"] == "1",
            kernelLoaded = map["KERNEL_LOADED"] == "1",
            backup = map["BACKUP"] == "1",
            raw = result.out.joinToString("\n"),
        )
    }

    suspend fun disable(): ActionResult = runAction("disable")

    suspend fun enable(): ActionResult = runAction("enable")

    private suspend fun runAction(action: String): ActionResult = withContext(Dispatchers.IO) {
        require(action == "disable" || action == "enable")
        val canRoot = runCatching { Shell.getShell().isRoot }.getOrDefault(false)
        if (!canRoot) {
            return@withContext ActionResult(false, "需要 root 权限", null)
        }

        val result = runCatching {
            Shell.cmd(
                "[ -f $SCRIPT ] && sh $SCRIPT $action 2>&1 || echo MODULE=0"
            ).exec()
        }.getOrNull()
            ?: return@withContext ActionResult(false, "执行 millet_ctl.sh 失败", null)

        val text = result.out.joinToString("\n").trim()
        val disabled = when {
            // Substring matching also accepts keys such as MILLET_DISABLED=1; when both =1 and =0
            // appear, true wins because it is tested first.
            text.contains("DISABLED=1") -> true
            text.contains("DISABLED=0") -> false
            else -> null
        }
        // The fallback echo exits with code 0, so the MODULE=0 check is what marks a missing or
        // failing script as not ok.
        val ok = result.code == 0 && !text.contains("MODULE=0")
        ActionResult(ok, text.ifBlank { "脚本没有输出" }, disabled)
    }
}
