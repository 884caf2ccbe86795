package nep.timeline.cirno.screen

import android.content.Context
import nep.timeline.cirno.client.BackgroundStore

/**
 * Any exception thrown by the import becomes null instead of reaching the caller.
 */
internal suspend fun importBackgroundFromUrl(
    context: Context,
    trimmed: String
): String? = runCatching {
    BackgroundStore.importFromUrl(context, trimmed)
}.getOrNull()
