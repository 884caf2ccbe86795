/*
 * Reads and changes per-app options and the white list kept in GlobalVars.applicationSettings,
 * keyed by AppConfigs.key(package, user). load and read run on the caller's thread under
 * ConfigWriter.LOCK, while update and setWhite queue their work through ConfigWriter.submit and
 * post results to the main thread. Exceptions become a false result rather than propagating.
 */
package nep.timeline.cirno.client

import android.os.Handler
import android.os.Looper
import nep.timeline.cirno.GlobalVars
import nep.timeline.cirno.configs.ConfigManager
import nep.timeline.cirno.configs.ConfigWriter
import nep.timeline.cirno.configs.checkers.AppConfigs
import nep.timeline.cirno.configs.settings.AppOptions
import nep.timeline.cirno.configs.settings.ApplicationSettings

object AppOptionsStore {
    /**
     * Posts onResult callbacks onto the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A false result covers both a failed read and a thrown exception.
     */
    fun load(): Boolean {
        return runCatching {
            synchronized(ConfigWriter.LOCK) { ConfigManager.manager.readConfigSU() }
        }.getOrElse { false }
    }

    fun read(packageName: String, userId: Int): AppOptionsValue {
        synchronized(ConfigWriter.LOCK) {
            // An unseen key gets default options stored here, and sanitize runs on the stored
            // object before it is copied into the snapshot.
            return getOrCreate(packageName, userId).apply { sanitize() }.let { opt ->
                AppOptionsValue(
                    enabled = opt.enabled,
                    keepAudio = opt.keepAudio,
                    keepNetwork = opt.keepNetwork,
                    keepAlarms = opt.keepAlarms,
                    allowReclaim = opt.allowReclaim,
                    wakeOnPush = opt.wakeOnPush,
                    allowFreezeGoogle = opt.allowFreezeGoogle,
                    processMode = opt.processMode,
                    selected = opt.selected().toSet()
                )
            }
        }
    }

    fun isWhite(packageName: String, userId: Int): Boolean {
        return AppConfigs.isWhiteApp(packageName, userId)
    }

    fun update(
        packageName: String,
        userId: Int,
        block: AppOptions.() -> Unit,
        onResult: ((Boolean) -> Unit)? = null
    ) {
        ConfigWriter.submit {
            val ok = runCatching {
                val opt = getOrCreate(packageName, userId)
                opt.block()
                opt.sanitize()
                ConfigManager.manager.saveConfigSU()
            }.getOrElse { false }
            // ok is false if block, sanitize or the save threw.
            if (onResult != null) mainHandler.post { onResult(ok) }
        }
    }

    fun setWhite(
        packageName: String,
        userId: Int,
        white: Boolean,
        onResult: ((Boolean, Boolean) -> Unit)? = null
    ) {
        ConfigWriter.submit {
            var wrote = false
            val saved = runCatching {
                val s = GlobalVars.applicationSettings ?: ApplicationSettings().also { GlobalVars.applicationSettings = it }
                val set = s.whiteApps ?: mutableSetOf<String>().also { s.whiteApps = it }
                val k = AppConfigs.key(packageName, userId)
                // add and remove report whether the set changed, so adding a key that is already
                // present leaves wrote false.
                wrote = if (white) set.add(k) else set.remove(k)
                // Only persist when the white list actually changed
                if (wrote) ConfigManager.manager.saveConfigSU() else true
            }.getOrElse { false }
            // wrote stays false if something threw before the set changed, and saved is true when
            // no save was needed.
            if (onResult != null) mainHandler.post { onResult(wrote, saved) }
        }
    }

    /**
     * Creates any missing settings object, options map or entry on demand, storing each so later
     * calls reuse them.
     */
    private fun getOrCreate(packageName: String, userId: Int): AppOptions {
        val s = GlobalVars.applicationSettings ?: ApplicationSettings().also { GlobalVars.applicationSettings = it }
        val m = s.appOptions ?: mutableMapOf<String, AppOptions>().also { s.appOptions = it }
        val k = AppConfigs.key(packageName, userId)
        return m.getOrPut(k) { AppOptions() }
    }
}
