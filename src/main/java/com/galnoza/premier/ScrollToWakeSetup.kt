package com.galnoza.premier

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

private suspend fun scrollToWakeSetup(
    busy: Boolean,
    wakeSetupTarget: BringIntoViewRequester,
    setup: MutableState<Boolean>,
    engine: MutableState<Boolean>,
) {
    // Setup and engine must both be on and nothing busy; otherwise it returns before waiting a
    // frame.
    if (!setup.value || !engine.value || busy) return
    // Wait for the next frame before bringing the target into view
    withFrameNanos { }
    wakeSetupTarget.bringIntoView()
}
