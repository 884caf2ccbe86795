/*
 * Checks whether the libsu shell runs as root, returning false if getting the shell throws.
 */
package nep.timeline.cirno.screen

import com.topjohnwu.superuser.Shell

internal suspend fun hasRoot(): Boolean = runCatching {
    Shell.getShell().isRoot
}.getOrDefault(false)
