/*
 * Stand-in for the app's API server (https://vpn-api.example, called by ServerApi) and the WireGuard
 * server behind it, which cannot be had here. It runs in-process: HTTPS on 127.0.0.1:443 with the
 * keystore that scripts/prepare.sh makes, reached through the JVM's hosts file (stubs/hosts), and UDP
 * on the pool's ports that are not blocked (a blocked port stands for a firewall that drops UDP). A
 * datagram carrying an enrolled device's public key is that device's handshake, answered with one
 * datagram. Its access code, device tokens, port pool and blocked ports are what it is started with.
 */
package com.lorvotia.shangliu.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.wireguard.crypto.KeyPair
import java.io.FileInputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONObject

class ApiServer(
    private val accessCode: String,
    tokens: List<String>,
    private val ports: List<Int>,
    blocked: Set<Int> = emptySet(),
    private val host: String = "tunnel.example",
) : AutoCloseable {
    private class Device(val address: String) {
        @Volatile var publicKey: String? = null
        @Volatile var handshakeAt = 0L
    }

    private val devices = tokens.withIndex().associate { (i, token) -> token to Device("10.66.0.${i + 2}/32") }
    private val publicKey = KeyPair().publicKey.toBase64()
    @Volatile private var port = ports.first()
    private val https = httpsServer().apply {
        createContext("/api/v1/") { exchange -> answer(exchange) }
        start()
    }
    private val sockets = (ports - blocked).map { p ->
        DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), p)).also { thread(isDaemon = true) { listen(it) } }
    }

    private fun answer(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val device = devices[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
        val (code, reply) = when (val call = "${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /api/v1/app/unlock" ->
                if (body.optString("password") == accessCode) 200 to JSONObject() else 403 to detail("访问口令错误")
            "GET /api/v1/vpn/profile" ->
                200 to JSONObject().put("host", host).put("port", port).put("server_public_key", publicKey)
            else -> if (device == null) 401 to detail("连接密钥无效或已停用") else when (call) {
                "POST /api/v1/vpn/enroll" -> {
                    device.publicKey = body.getString("public_key")
                    200 to JSONObject().put("address", device.address)
                }
                "GET /api/v1/vpn/status" -> 200 to JSONObject().put("port", port)
                    .put("online", System.currentTimeMillis() - device.handshakeAt < ONLINE_MILLIS)
                    .put("last_handshake_at", device.handshakeAt)
                "POST /api/v1/vpn/rotate" -> 200 to rotate(body.getInt("failed_port"))
                else -> 404 to detail("没有这个接口")
            }
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun detail(text: String) = JSONObject().put("detail", text)

    /** Moves to the next port of the pool when the failed port is the current one and another is left. */
    @Synchronized
    private fun rotate(failedPort: Int): JSONObject {
        val next = ports.indexOf(port) + 1
        val changed = failedPort == port && next < ports.size
        if (changed) port = ports[next]
        return JSONObject().put("port", port).put("changed", changed)
    }

    private fun listen(socket: DatagramSocket) {
        val packet = DatagramPacket(ByteArray(256), 256)
        while (true) {
            try {
                socket.receive(packet)
                val key = String(packet.data, 0, packet.length, Charsets.US_ASCII)
                val device = devices.values.firstOrNull { it.publicKey == key } ?: continue
                device.handshakeAt = System.currentTimeMillis()
                val hello = publicKey.toByteArray(Charsets.US_ASCII)
                socket.send(DatagramPacket(hello, hello.size, packet.socketAddress))
            } catch (closed: IOException) {
                return
            }
        }
    }

    override fun close() {
        https.stop(0)
        sockets.forEach { it.close() }
    }

    companion object {
        /** As WireGuard counts a peer gone when it has not handshaked for 180 s. */
        private const val ONLINE_MILLIS = 180_000L

        /** An HTTPS server on 127.0.0.1:443 with the build's keystore (also the JVM's trust store). */
        fun httpsServer(): HttpsServer {
            val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
            val store = KeyStore.getInstance("PKCS12")
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { store.load(it, password) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
            val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
                .apply { httpsConfigurator = HttpsConfigurator(tls) }
        }
    }
}
