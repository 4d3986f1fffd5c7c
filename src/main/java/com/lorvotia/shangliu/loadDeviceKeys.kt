/*
 * Gets the activity's WireGuard keys from DeviceKeyStore; enrollDevice sends their public half.
 */
package com.lorvotia.shangliu

internal suspend fun loadDeviceKeys(activity: MainActivity): WireGuardDeviceKeys =
    DeviceKeyStore.loadOrCreateWireGuardKeys(activity)
