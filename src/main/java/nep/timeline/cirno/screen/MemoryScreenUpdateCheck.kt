package nep.timeline.cirno.screen

import nep.timeline.cirno.client.UpdateChecker

/**
 * Runs UpdateChecker.check synchronously on the calling thread, so callers pick the dispatcher.
 */
internal fun runUpdateCheck(): UpdateChecker.Result = UpdateChecker.check()
