/*
 * Fetches device status on the IO dispatcher, capping the request at 2200 ms instead of 6000.
 */
package com.lorvotia.shangliu

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handshakeStatus(token: String): DeviceStatus {
    return withContext(Dispatchers.IO) { ServerApi.status(token, timeoutMs = 2200) }
}
