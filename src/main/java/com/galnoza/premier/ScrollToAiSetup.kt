package com.galnoza.premier

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

private suspend fun scrollToAiSetup(
    busy: Boolean,
    aiSetupTarget: BringIntoViewRequester,
    setup: MutableState<Boolean>,
    aiSetupRequest: MutableIntState,
) {
    // A scroll needs setup shown, nothing busy and a positive request count; zero or negative
    // means no request.
    if (!setup.value || busy || aiSetupRequest.intValue <= 0) return
    // Wait for the next frame before bringing the target into view
    withFrameNanos { }
    aiSetupTarget.bringIntoView()
}
