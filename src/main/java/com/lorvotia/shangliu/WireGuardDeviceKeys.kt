package com.lorvotia.shangliu

/** WireGuard 设备密钥对。 */
data class WireGuardDeviceKeys(val privateKey: String, val publicKey: String)
