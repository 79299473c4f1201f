package com.galnoza.premier.voice

import com.galnoza.premier.core.LocalInfoQuery
import com.galnoza.premier.core.LocalInfoSnapshot
import com.galnoza.premier.device.AndroidLocalInfo

/**
 * Callable `(LocalInfoQuery) -> LocalInfoSnapshot` bound to one receiver. The receiver must be an
 * AndroidLocalInfo, or the cast in invoke throws.
 */
internal class BeginSessionLocalInfoReader(
    private val receiver: Any,
) : (LocalInfoQuery) -> LocalInfoSnapshot {
    override fun invoke(query: LocalInfoQuery): LocalInfoSnapshot = (receiver as AndroidLocalInfo).read(query)
}
