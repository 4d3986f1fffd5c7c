package com.lorvotia.shangliu

/**
 * Same as bringTunnelDown: exceptions from down() are not caught here.
 */
internal suspend fun bringTunnelDownAgain(activity: MainActivity) {
    activity.controller.down()
}
