/*
 * Fetches device status with an extra 4_000 argument, which baselineHandshake's status call omits.
 */
package com.lorvotia.shangliu

internal suspend fun latestStatus(token: String): DeviceStatus {
    return ServerApi.status(token, 4_000)
}
