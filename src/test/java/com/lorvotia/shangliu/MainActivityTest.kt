/*
 * Drives MainActivity through its views, with Robolectric and an in-process ApiServer that each
 * test starts with its own pool and blocked ports. The helpers type and tap, and waitFor steps the
 * main looper until a text appears. openMain unlocks and reaches the main screen, and connect adds
 * a device token and taps connect. Tests that rotate ports, fail or stop an attempt depend on
 * which ports ApiServer leaves without a UDP listener.
 */
package com.lorvotia.shangliu

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.lorvotia.shangliu.stubs.ApiServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService

/** Each job of the app, driven through MainActivity as a user would, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Nullable because unlockNeedsFourDigitsAndSendsNothing starts no server, and stopServer then
     * has nothing to close.
     */
    private var server: ApiServer? = null
    private lateinit var launched: ActivityController<MainActivity>
    private val activity get() = launched.get()

    /**
     * A null prepare result makes VpnService.prepare report that permission is already given, so
     * connect goes straight on without asking.
     */
    @Before
    fun vpnAlreadyAllowed() = ShadowVpnService.setPrepareResult(null)

    @After
    fun stopServer() {
        server?.close()
    }

    private fun serve(ports: List<Int> = listOf(PORT), blocked: Set<Int> = emptySet()) {
        server = ApiServer(CODE, listOf(TOKEN), ports, blocked)
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id)?.text?.toString().orEmpty()

    private fun type(id: Int, value: String) = activity.requireViewById<EditText>(id).setText(value)

    private fun tap(id: Int) = activity.requireViewById<TextView>(id).performClick()

    /**
     * Runs the main looper one task at a time, and with it the app's clock and delays, until the
     * view's text starts so; each text that the app shows is seen before the next task replaces it.
     */
    private fun waitFor(id: Int, wanted: String) {
        // With 5000 tries and at least 2 ms of sleep per try, a missing text fails after roughly
        // ten seconds of real time or more.
        repeat(5000) {
            if (text(id).startsWith(wanted)) return
            shadowOf(Looper.getMainLooper()).runOneTask()
            // The sleep gives the IO dispatcher threads time to finish their network calls and
            // post results back to the main looper, where the next runOneTask picks them up.
            Thread.sleep(2)
        }
        fail("'${text(id)}' never became '$wanted'")
    }

    private fun openMain() {
        launched = Robolectric.buildActivity(MainActivity::class.java).setup()
        type(R.id.etUnlockPassword, CODE)
        tap(R.id.btnUnlock)
        // Every test that builds on openMain starts from this point: unlocked, with the profile's
        // port already read.
        waitFor(R.id.tvDetail, "已读取服务器当前端口")
    }

    private fun connect(token: String = TOKEN) {
        openMain()
        type(R.id.etDeviceToken, token)
        tap(R.id.btnConnect)
    }

    @Test
    fun unlockNeedsFourDigitsAndSendsNothing() {
        launched = Robolectric.buildActivity(MainActivity::class.java).setup()
        type(R.id.etUnlockPassword, "246")
        tap(R.id.btnUnlock)
        assertEquals("请输入 4 位访问口令", text(R.id.tvUnlockError))
        assertTrue(activity.requireViewById<TextView>(R.id.btnUnlock).isEnabled)
    }

    @Test
    fun unlockShowsServerRefusalThenOpensMainScreen() {
        serve()
        launched = Robolectric.buildActivity(MainActivity::class.java).setup()
        type(R.id.etUnlockPassword, "1111")
        tap(R.id.btnUnlock)
        waitFor(R.id.tvUnlockError, "访问口令错误")
        type(R.id.etUnlockPassword, CODE)
        tap(R.id.btnUnlock)
        waitFor(R.id.tvStatus, "未连接")
    }

    @Test
    fun mainScreenReadsAndSavesServerPort() {
        // The pool starts at PORT + 1, so ApiServer's current port is PORT + 1, and both the
        // screen and Settings must show it rather than PORT.
        serve(listOf(PORT + 1, PORT))
        openMain()
        assertEquals("${PORT + 1}", text(R.id.tvPort))
        assertEquals("${PORT + 1}", Settings(activity).port)
    }

    @Test
    fun connectAsksForTokenThenForVpnPermission() {
        serve()
        openMain()
        tap(R.id.btnConnect)
        assertEquals("请先输入后台为此设备创建的连接密钥", text(R.id.tvDetail))

        // A non-null prepare intent means permission is missing, so the next connect has to start
        // that intent for a result.
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        type(R.id.etDeviceToken, TOKEN)
        tap(R.id.btnConnect)
        assertEquals("等待授权", text(R.id.tvStatus))
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals("VPN 权限未获准，无法建立连接", text(R.id.tvDetail))

        tap(R.id.btnConnect)
        // Granting on the second tap lets the same attempt go on to enroll and handshake without a
        // third tap.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitFor(R.id.tvStatus, "已连接 · 握手成功")
    }

    @Test
    fun connectEnrollsBringsTunnelUpAndSeesHandshake() {
        serve()
        connect()
        waitFor(R.id.tvStatus, "已连接 · 握手成功")
        assertEquals("服务器 tunnel.example:$PORT", text(R.id.tvDetail))
        assertTrue(activity.controller.isUp)
        val config = File(activity.filesDir, "last.conf").readText()
        val routes = activity.assets.open("foreign_routes.txt").bufferedReader().readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
        assertTrue(config, config.contains("Address = 10.66.0.2/32"))
        assertTrue(config, config.contains("Endpoint = tunnel.example:$PORT"))
        assertTrue(config, config.contains("AllowedIPs = ${routes.joinToString(", ")}"))
    }

    @Test
    fun noHandshakeRotatesToTheNextPort() {
        // PORT has no UDP socket, so the first handshake gets no reply; rotate with failed_port
        // PORT then moves ApiServer to PORT + 1, which answers.
        serve(listOf(PORT, PORT + 1), blocked = setOf(PORT))
        connect()
        waitFor(R.id.tvStatus, "已连接 · 握手成功")
        assertEquals("服务器 tunnel.example:${PORT + 1}", text(R.id.tvDetail))
        assertEquals("${PORT + 1}", Settings(activity).port)
    }

    @Test
    fun connectFailuresShowTheReason() {
        // With both ports blocked, rotating from PORT + 1 gives indexOf + 1 = 2, which equals the
        // pool size, so changed comes back false.
        serve(listOf(PORT, PORT + 1), blocked = setOf(PORT, PORT + 1))
        connect()
        waitFor(R.id.tvStatus, "连接失败")
        assertEquals("服务器没有发布新端口，请检查端口池后重试", text(R.id.tvDetail))
        assertFalse(activity.controller.isUp)
        // The server is closed before serve() runs again, because the new ApiServer must bind port
        // 443 itself.
        server?.close()

        serve()
        connect("unknown-token")
        waitFor(R.id.tvStatus, "连接失败")
        assertEquals("连接密钥无效或已停用", text(R.id.tvDetail))
    }

    @Test
    fun tapWhileConnectingStopsTheAttempt() {
        // The default pool has only PORT, and it is blocked, so no handshake ever answers and the
        // attempt stays on testing PORT until the tap stops it.
        serve(blocked = setOf(PORT))
        connect()
        waitFor(R.id.tvStatus, "正在测试端口 $PORT")
        tap(R.id.btnConnect)
        waitFor(R.id.tvStatus, "已停止重试")
        assertFalse(activity.controller.isUp)
    }

    @Test
    fun tapWhileConnectedDisconnects() {
        serve()
        connect()
        waitFor(R.id.tvStatus, "已连接 · 握手成功")
        tap(R.id.btnConnect)
        waitFor(R.id.tvDetail, "已断开")
        assertEquals("未连接", text(R.id.tvStatus))
        assertFalse(activity.controller.isUp)
    }

    @Test
    fun liveStatusShowsTrafficWhileResumed() {
        serve()
        connect()
        waitFor(R.id.tvStatus, "已连接 · 隧道运行中")
        // The stand-in device sent its 44-character public key and got the server's back.
        assertEquals("服务器 tunnel.example:$PORT　↑44 B　↓44 B", text(R.id.tvDetail))

        // Paused, nothing polls: the button keeps its state until resumed.
        launched.pause()
        // The tunnel goes down behind the UI's back; only polling after resume can bring the
        // button back to its idle text.
        activity.controller.down()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("断开连接", text(R.id.btnConnect))
        launched.resume()
        assertEquals("一键连接", text(R.id.btnConnect))
    }

    private companion object {
        const val CODE = "2468"
        const val TOKEN = "device-token-1"
        const val PORT = 51820
    }
}
