/*
 * Brings the tunnel down on the IO dispatcher, returning true only if controller then reports not
 * up; any exception gives false.
 */
package com.lorvotia.shangliu

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.stopTunnel(): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            controller.down()
            !controller.isUp
        } catch (_: Exception) {
            false
        }
    }
}
