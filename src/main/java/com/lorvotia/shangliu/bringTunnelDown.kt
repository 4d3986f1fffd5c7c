package com.lorvotia.shangliu

/**
 * Suspends until down() finishes; any exception reaches the caller.
 */
private suspend fun bringTunnelDown(activity: MainActivity) {
    activity.controller.down()
}
