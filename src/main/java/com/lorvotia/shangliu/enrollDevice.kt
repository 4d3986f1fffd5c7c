/*
 * Enrolls with the server by sending the token and only the device's public key.
 */
package com.lorvotia.shangliu

internal suspend fun enrollDevice(token: String, deviceKeys: WireGuardDeviceKeys): DeviceEnrollment {
    return ServerApi.enroll(token, deviceKeys.publicKey)
}
