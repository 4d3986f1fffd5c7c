package com.lorvotia.shangliu

/**
 * lastHandshakeAt is 0 when the server has seen no handshake from this device.
 */
data class DeviceStatus(val port: Int, val online: Boolean, val lastHandshakeAt: Long)
