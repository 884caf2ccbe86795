package nep.timeline.cirno.screen

import nep.timeline.cirno.client.UpdateChecker

/**
 * Any exception from the check becomes null, so callers see no result.
 */
internal suspend fun checkForUpdate(): UpdateChecker.Result? = runCatching {
    UpdateChecker.check()
}.getOrNull()
