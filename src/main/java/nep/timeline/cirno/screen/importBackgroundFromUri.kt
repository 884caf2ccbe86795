package nep.timeline.cirno.screen

import android.content.Context
import android.net.Uri
import nep.timeline.cirno.client.BackgroundStore

/**
 * Any exception thrown by the import becomes null, so callers cannot tell failure kinds apart.
 */
internal suspend fun importBackgroundFromUri(
    context: Context,
    uri: Uri
): String? = runCatching {
    BackgroundStore.importFromUri(context, uri)
}.getOrNull()
