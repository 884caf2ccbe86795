package nep.timeline.cirno.screen

import nep.timeline.cirno.client.MilletControl

/**
 * Asks MilletControl for its status on every call; nothing is cached here.
 */
private suspend fun xiaomiCompatApplyStatus(): MilletControl.Status = MilletControl.status()
