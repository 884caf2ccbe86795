/*
 * Immutable snapshot of one app's AppOptions, filled by AppOptionsStore.read; the defaults apply
 * only when it is built directly, since read copies every field.
 */
package nep.timeline.cirno.client

import nep.timeline.cirno.configs.settings.AppOptions

data class AppOptionsValue(
    val enabled: Boolean = true,
    val keepAudio: Boolean = true,
    val keepNetwork: Boolean = false,
    val keepAlarms: Boolean = false,
    val allowReclaim: Boolean = true,
    val wakeOnPush: Boolean = true,
    val allowFreezeGoogle: Boolean = false,
    val processMode: Int = AppOptions.PROCESS_MODE_ALL,
    val selected: Set<String> = emptySet()
)
