package com.lorvotia.shangliu

/**
 * Same as bringTunnelDown: exceptions from down() are not caught here.
 */
private suspend fun bringTunnelDownAgain(activity: MainActivity) {
    activity.controller.down()
}
