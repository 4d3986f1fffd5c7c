/*
 * Checks the rules the app's flows rest on, without MainActivity. ServerApi's error messages are
 * tested against a throwaway HTTPS server, the key pair must persist across calls, and buildConfig
 * without smart split must route everything.
 */
package com.lorvotia.shangliu

import com.lorvotia.shangliu.stubs.ApiServer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on: ServerApi's error paths, the kept key pair, the full tunnel route. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()

    /** ServerApi against a server that answers every call with [code] and [body]. */
    private fun failureOf(code: Int, body: String): String? {
        // This server serves every path from "/", and it binds the same loopback port 443 as
        // ApiServer, so it must not run while an ApiServer is open.
        val server = ApiServer.httpsServer().apply {
            createContext("/") { exchange ->
                val bytes = body.toByteArray()
                // A length of -1 sends no body at all, which the 502 case needs so that ServerApi
                // falls back to its status-code message.
                exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            return assertThrows(IOException::class.java) { ServerApi.profile() }.message
        } finally {
            // Stopping in finally frees port 443 even when assertThrows fails because no
            // IOException was thrown.
            server.stop(0)
        }
    }

    @Test
    fun serverApiErrorsCarryTheServerDetailOrAFallback() {
        assertEquals("设备已停用", failureOf(403, """{"detail":"设备已停用"}"""))
        assertEquals("服务器请求失败（502）", failureOf(502, ""))
        // A 200 whose body is not JSON still fails, and the message carries only the
        // connection-failure prefix, so the test checks startsWith.
        assertTrue(failureOf(200, "<html>").orEmpty().startsWith("无法连接 vpn-api.example："))
    }

    @Test
    fun deviceKeyStoreKeepsOneKeyPair() {
        // A fresh application has no stored device token, so an absent secret must read as null.
        assertNull(DeviceKeyStore.readSecret(context, Settings.KEY_DEVICE_TOKEN))
        val first = DeviceKeyStore.loadOrCreateWireGuardKeys(context)
        assertEquals(first, DeviceKeyStore.loadOrCreateWireGuardKeys(context))
        assertEquals(first.publicKey, KeyPair(Key.fromBase64(first.privateKey)).publicKey.toBase64())
    }

    @Test
    fun configWithoutSmartSplitRoutesEverything() {
        val config = TunnelController(context).buildConfig("tunnel.example", 51820, false, "10.66.0.2/32", "k", "p")
        assertTrue(config, config.contains("AllowedIPs = 0.0.0.0/0, ::/0"))
    }
}
