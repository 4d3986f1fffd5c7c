/*
 * Passes the config to TunnelController.dumpConfig first, then brings the activity's controller up
 * with it.
 */
package com.lorvotia.shangliu

internal suspend fun bringTunnelUp(activity: MainActivity, config: String) {
    TunnelController.dumpConfig(activity, config)
    activity.controller.up(config)
}
