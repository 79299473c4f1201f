package com.galnoza.premier.voice

import com.galnoza.premier.core.LocalInfoQuery
import com.galnoza.premier.core.LocalInfoSnapshot
import com.galnoza.premier.device.AndroidLocalInfo

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable `(LocalInfoQuery) -> LocalInfoSnapshot` bound to one receiver. The receiver must be an
 * AndroidLocalInfo, or the cast in invoke throws.
 */
internal class BeginSessionLocalInfoReader(
    target: Any,
) : FunctionReferenceImpl(1, target, AndroidLocalInfo::class.java, "read", "read(Lcom/galnoza/premier/core/LocalInfoQuery;)Lcom/galnoza/premier/core/LocalInfoSnapshot;", 0),
    (LocalInfoQuery) -> LocalInfoSnapshot {
    override fun invoke(query: LocalInfoQuery): LocalInfoSnapshot = (receiver as AndroidLocalInfo).read(query)
}
