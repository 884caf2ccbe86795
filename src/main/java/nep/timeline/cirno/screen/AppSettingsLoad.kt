package nep.timeline.cirno.screen

import nep.timeline.cirno.client.AppOptionsValue

/**
 * Data-class equality compares configReady, options and white together as one value.
 */
private data class AppSettingsLoad(
    val configReady: Boolean,
    val options: AppOptionsValue,
    val white: Boolean,
)
