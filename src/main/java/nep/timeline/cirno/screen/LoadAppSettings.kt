/*
 * Gathers stored options for one package and user into an AppSettingsLoad, returning null on
 * failure.
 */
package nep.timeline.cirno.screen

import com.topjohnwu.superuser.Shell
import nep.timeline.cirno.client.AppOptionsStore

suspend fun loadAppSettings(packageName: String, userId: Int): AppSettingsLoad? {
    return runCatching {
        val shell = Shell.getShell()
        // Without a root shell the store is never read; runCatching's getOrNull also maps thrown
        // errors to null.
        if (!shell.isRoot) return null
        AppSettingsLoad(
            AppOptionsStore.load(),
            AppOptionsStore.read(packageName, userId),
            AppOptionsStore.isWhite(packageName, userId)
        )
    }.getOrNull()
}
