package com.lorvotia.shangliu

import kotlin.jvm.internal.Ref

internal suspend fun rotatePort(
    token: String,
    candidatePort: Ref.IntRef,
): PortRotation {
    // Reads element once at call time; later writes to candidatePort are unseen.
    return ServerApi.rotate(token, candidatePort.element)
}
