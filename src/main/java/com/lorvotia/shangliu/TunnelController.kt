/*
 * Wraps a WireGuard GoBackend around a single tunnel handle so the app can start, stop and query
 * it. up parses wg-quick text into a Config and sets the tunnel UP; buildConfig produces that
 * text, taking split routes from an asset list cached in the companion object. The queries isUp,
 * version and traffic catch exceptions and return fallback values.
 */
package com.lorvotia.shangliu

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.File
import java.io.StringReader

/**
 * 全局 WireGuard 隧道控制。
 *  - [ShangliuTunnel]：隧道句柄
 *  - [GoBackend]：用应用 Context
 *  - [buildConfig]：拼接 wg-quick 文本
 */
class TunnelController(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Built from the application context rather than the passed context, so an Activity handed in
     * is not kept alive by the backend.
     */
    private val backend: Backend = GoBackend(appContext)
    val tunnel: ShangliuTunnel = ShangliuTunnel()

    /** 系统 VpnService 授权意图；非 null 说明还未授权。 */
    fun prepareIntent(): Intent? = VpnService.prepare(appContext)

    /**
     * Any backend failure reads as down, so callers cannot tell an error from a stopped tunnel.
     */
    val isUp: Boolean get() = try {
        backend.getState(tunnel) == Tunnel.State.UP
    } catch (e: Exception) {
        false
    }

    fun version(): String = try {
        // A null version throws inside the try, so it also yields "?".
        backend.version!!
    } catch (e: Exception) {
        "?"
    }

    /** 当前隧道累计流量 (发送, 接收)；获取失败时返回 null。 */
    fun traffic(): Pair<Long, Long>? = try {
        val s = backend.getStatistics(tunnel)
        s.totalTx() to s.totalRx()
    } catch (e: Exception) {
        null
    }

    /** 启动隧道。 */
    fun up(configText: String) {
        // Parse errors are not caught here; they reach the caller before setState runs.
        val cfg = Config.parse(BufferedReader(StringReader(configText)))
        backend.setState(tunnel, Tunnel.State.UP, cfg)
    }

    /** 停止隧道。 */
    fun down() {
        // Uses the same handle as up, so isUp and traffic see the change.
        backend.setState(tunnel, Tunnel.State.DOWN, null)
    }

    /**
     * 生成 wg-quick 文本。
     * [smartSplit] 为 true 时只把境外网段路由进隧道 (其余直连)；false 时全量 0.0.0.0/0 + ::/0。
     */
    fun buildConfig(
        host: String,
        port: Int,
        smartSplit: Boolean,
        address: String,
        serverPublicKey: String,
        privateKey: String,
    ): String {
        val allowed = if (smartSplit) loadForeignRoutes().joinToString(", ") else "0.0.0.0/0, ::/0"
        return """
            [Interface]
            PrivateKey = $privateKey
            Address = $address
            DNS = 1.1.1.1, 8.8.8.8
            MTU = 1420

            [Peer]
            PublicKey = $serverPublicKey
            Endpoint = $host:$port
            AllowedIPs = $allowed
            PersistentKeepalive = 25
        """.trimIndent()
    }

    companion object {
        /**
         * Volatile makes a list loaded on one thread visible to others, but two threads may still
         * both load it.
         */
        @Volatile private var cachedRoutes: List<String>? = null

        /** 把最后一次用过的隧道配置写到 filesDir/last.conf，失败时忽略。 */
        fun dumpConfig(context: Context, text: String) {
            try {
                File(context.filesDir, "last.conf").writeText(text)
            } catch (e: Exception) {
            }
        }
    }

    /** 读取 assets 中的境外网段列表 (跳过空行与 # 注释)；读取失败时得到空列表，结果都会缓存。 */
    private fun loadForeignRoutes(): List<String> = cachedRoutes ?: (try {
        appContext.assets.open("foreign_routes.txt").bufferedReader().useLines { seq ->
            seq.map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .toList()
        }
    } catch (e: Exception) {
        // This empty result is cached too, so a failed read is not retried while the process
        // lives.
        emptyList()
    }).also { cachedRoutes = it }
}
