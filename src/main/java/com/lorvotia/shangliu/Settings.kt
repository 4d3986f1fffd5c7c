/*
 * Exposes app preferences as properties. port and smartSplit live in a private SharedPreferences
 * file and are saved with apply, while deviceToken is read and written through DeviceKeyStore
 * under KEY_DEVICE_TOKEN.
 */
package com.lorvotia.shangliu

import android.content.Context

class Settings(context: Context) {
    /**
     * Keeps the application context so a Settings instance holds no Activity.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("shangliu", Context.MODE_PRIVATE)

    var port: String
        get() = prefs.getString(KEY_PORT, DEFAULT_PORT) ?: DEFAULT_PORT
        set(value) = prefs.edit().putString(KEY_PORT, value).apply()

    /**
     * Reads as an empty string when no token has been stored.
     */
    var deviceToken: String
        get() = DeviceKeyStore.readSecret(appContext, KEY_DEVICE_TOKEN).orEmpty()
        set(value) = DeviceKeyStore.writeSecret(appContext, KEY_DEVICE_TOKEN, value)

    var smartSplit: Boolean
        get() = prefs.getBoolean(KEY_SMART_SPLIT, true)
        set(value) = prefs.edit().putBoolean(KEY_SMART_SPLIT, value).apply()

    companion object {
        const val DEFAULT_HOST = "vpn-api.example"
        const val DEFAULT_PORT = "28898"
        const val KEY_DEVICE_TOKEN = "deviceToken"

        private const val KEY_PORT = "port"
        private const val KEY_SMART_SPLIT = "smartSplit"
    }
}
