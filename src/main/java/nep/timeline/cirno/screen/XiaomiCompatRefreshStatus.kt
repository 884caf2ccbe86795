package nep.timeline.cirno.screen

import nep.timeline.cirno.client.MilletControl

/**
 * Queries MilletControl afresh on each refresh; no earlier result is reused here.
 */
private suspend fun xiaomiCompatRefreshStatus(): MilletControl.Status = MilletControl.status()
