/*
 * Runs readConfigSU while holding ConfigWriter.LOCK and returns its result, or false if the call
 * throws.
 */
package nep.timeline.cirno.screen

import nep.timeline.cirno.configs.ConfigManager
import nep.timeline.cirno.configs.ConfigWriter

internal suspend fun readConfig(): Boolean = runCatching {
    synchronized(ConfigWriter.LOCK) {
        ConfigManager.manager.readConfigSU()
    }
}.getOrDefault(false)
