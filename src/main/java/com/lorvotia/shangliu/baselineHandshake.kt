/*
 * Reads the device's server status by token and returns only its last handshake time.
 */
package com.lorvotia.shangliu

internal suspend fun baselineHandshake(token: String): Long {
    val status = ServerApi.status(token)
    return status.lastHandshakeAt
}
