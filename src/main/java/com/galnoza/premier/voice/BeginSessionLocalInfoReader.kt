/*
 * Forwards each query unchanged to the bound receiver's read and returns its snapshot, without
 * caching or holding any state of its own.
 */
package com.galnoza.premier.voice

import com.galnoza.premier.core.LocalInfoQuery
import com.galnoza.premier.core.LocalInfoSnapshot
import com.galnoza.premier.device.AndroidLocalInfo

/**
 * Callable `(LocalInfoQuery) -> LocalInfoSnapshot` bound to one AndroidLocalInfo.
 */
internal class BeginSessionLocalInfoReader(
    private val receiver: AndroidLocalInfo,
) : (LocalInfoQuery) -> LocalInfoSnapshot {
    override fun invoke(query: LocalInfoQuery): LocalInfoSnapshot = receiver.read(query)
}
