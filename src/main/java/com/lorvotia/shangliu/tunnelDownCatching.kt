/*
 * Stops the tunnel like bringTunnelDown, but returns any thrown exception, cancellation included,
 * as a failed Result.
 */
package com.lorvotia.shangliu

internal suspend fun tunnelDownCatching(activity: MainActivity): Result<Unit> =
    runCatching {
        activity.controller.down()
    }
