/*
 * Stops the tunnel through the activity's controller, letting any exception reach the caller.
 */
package com.lorvotia.shangliu

internal suspend fun bringTunnelDown(activity: MainActivity) {
    activity.controller.down()
}
