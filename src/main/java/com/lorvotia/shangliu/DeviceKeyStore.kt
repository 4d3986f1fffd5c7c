package com.lorvotia.shangliu

import android.content.Context
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair

/**
 * The device's secrets (its token and WireGuard private key), kept in preferences of their own,
 * apart from Settings' plain prefs.
 */
object DeviceKeyStore {
    private const val KEY_PRIVATE_KEY = "wireguardPrivateKey"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("shangliu_secrets", Context.MODE_PRIVATE)

    /** An absent secret reads as null. */
    fun readSecret(context: Context, key: String): String? = prefs(context).getString(key, null)

    fun writeSecret(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }

    /** Made on first use and kept, so the device keeps the key that it enrolled. */
    fun loadOrCreateWireGuardKeys(context: Context): WireGuardDeviceKeys {
        val keys = readSecret(context, KEY_PRIVATE_KEY)?.let { KeyPair(Key.fromBase64(it)) }
            ?: KeyPair().also { writeSecret(context, KEY_PRIVATE_KEY, it.privateKey.toBase64()) }
        return WireGuardDeviceKeys(keys.privateKey.toBase64(), keys.publicKey.toBase64())
    }
}
