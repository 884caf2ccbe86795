package nep.timeline.cirno.screen

import com.topjohnwu.superuser.Shell
import nep.timeline.cirno.configs.ConfigManager
import nep.timeline.cirno.configs.ConfigWriter

/**
 * False covers both a non-root shell and any exception thrown during setup or the config read.
 */
internal fun setupRootLogDirectory(): Boolean = runCatching {
    if (!Shell.getShell().isRoot) return@runCatching false
    Shell.cmd("mkdir -p /data/misc/CirnoRecycle/log").exec()
    synchronized(ConfigWriter.LOCK) {
        ConfigManager.manager.readConfigSU()
    }
    true
}.getOrDefault(false)
