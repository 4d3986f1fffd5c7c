/*
 * An Android activity that asks for a four-digit access code and then drives a VPN tunnel from a
 * single connect button. After unlock, showMain swaps in the main layout, reads the server port
 * and starts a 1.5 s poll that mirrors the tunnel state into the status area. Connecting asks for
 * VPN consent if needed, enrolls the device, then brings the tunnel up on one port after another
 * until the server reports a fresh handshake. The busy, disconnecting and requestingPermission
 * flags are shared across the handlers and keep button taps, polling and status text from
 * colliding.
 */
package com.lorvotia.shangliu

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.lorvotia.shangliu.databinding.ActivityMainBinding
import com.lorvotia.shangliu.databinding.ActivityUnlockBinding
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    private lateinit var settings: Settings
    internal lateinit var controller: TunnelController
    private lateinit var unlockBinding: ActivityUnlockBinding
    private lateinit var binding: ActivityMainBinding
    /**
     * Handle to the running connection loop; a tap on the button while busy cancels it, and the
     * loop's finally block clears it.
     */
    private var connectJob: Job? = null
    private var pollJob: Job? = null
    /**
     * True while beginConnectionFlow's coroutine runs; refresh and adoptServerPort leave the
     * status alone meanwhile so the loop's messages stay visible.
     */
    private var busy = false
    /**
     * True from disconnect until stopTunnel returns; the button is disabled during that time.
     */
    private var disconnecting = false
    /**
     * Set before the system VPN consent screen is launched and cleared in its callback, so
     * repeated taps don't launch it twice.
     */
    private var requestingPermission = false

    /**
     * Approval continues straight into the connection flow; any other result leaves the app
     * disconnected with an explanation.
     */
    private val vpnPermission: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        requestingPermission = false
        if (result.resultCode == RESULT_OK) {
            beginConnectionFlow()
        } else {
            status("未连接", "VPN 权限未获准，无法建立连接", Color.GRAY)
            updateConnectButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = Settings(this)
        controller = TunnelController(this)
        showUnlock()
    }

    override fun onResume() {
        super.onResume()
        // Polling needs the main layout, so nothing starts while the unlock screen is still
        // showing.
        if (::binding.isInitialized) startPolling()
    }

    override fun onPause() {
        super.onPause()
        // Stops polling in the background; onResume starts it again.
        pollJob?.cancel()
    }

    private fun showUnlock() {
        unlockBinding = ActivityUnlockBinding.inflate(layoutInflater)
        setContentView(unlockBinding.root)
        unlockBinding.btnUnlock.setOnClickListener { verifyAppPassword() }
    }

    private fun verifyAppPassword() {
        val entered = unlockBinding.etUnlockPassword.text.toString()
        // Only the length is checked here; the code itself is checked by checkPassword off the
        // main thread.
        if (entered.length != 4) {
            unlockBinding.tvUnlockError.text = "请输入 4 位访问口令"
            return
        }
        unlockBinding.btnUnlock.isEnabled = false
        unlockBinding.tvUnlockError.text = "正在验证…"
        lifecycleScope.launch {
            // Returning normally counts as success; any exception's message, or a fallback text,
            // becomes the error shown.
            val failure = try {
                withContext(Dispatchers.IO) { checkPassword(entered) }
                null
            } catch (e: Exception) {
                e.message ?: "验证失败，请检查网络后重试"
            }
            unlockBinding.btnUnlock.isEnabled = true
            if (failure == null) {
                unlockBinding.etUnlockPassword.text?.clear()
                showMain()
            } else {
                unlockBinding.tvUnlockError.text = failure
            }
        }
    }

    private fun showMain() {
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The host text is fixed; the port comes from settings until adoptServerPort or the
        // connection flow replaces it.
        binding.tvHost.text = "tunnel.example"
        binding.tvPort.text = settings.port
        binding.etDeviceToken.setText(settings.deviceToken)
        binding.swSmartSplit.isChecked = settings.smartSplit

        binding.btnConnect.setOnClickListener {
            // Order matters: while the loop runs a tap stops it instead of disconnecting, and
            // during a disconnect taps do nothing.
            when {
                busy -> connectJob?.cancel()
                disconnecting -> Unit
                controller.isUp -> disconnect()
                else -> connect()
            }
        }

        status("未连接", "正在读取服务器端口…", Color.GRAY)
        updateConnectButton()
        // Runs once per showMain and only refreshes the port; a failure just changes the status
        // text.
        lifecycleScope.launch { adoptServerPort() }
        startPolling()
    }

    private fun connect() {
        val deviceToken = binding.etDeviceToken.text.toString().trim()
        if (deviceToken.isEmpty()) {
            status("未连接", "请先输入后台为此设备创建的连接密钥", Color.GRAY)
            return
        }
        // Saved before the consent request so beginConnectionFlow can read them when the callback
        // fires later.
        settings.deviceToken = deviceToken
        settings.smartSplit = binding.swSmartSplit.isChecked

        // A non-null intent means VPN consent is still needed; null means it is already granted
        // and the flow starts at once.
        controller.prepareIntent()?.let { intent ->
            if (requestingPermission) return
            requestingPermission = true
            status("等待授权", "首次连接时请允许添加 VPN 配置", Color.rgb(230, 126, 34))
            vpnPermission.launch(intent)
        } ?: beginConnectionFlow()
    }

    private fun beginConnectionFlow() {
        if (busy) return
        val deviceToken = settings.deviceToken
            .ifBlank { binding.etDeviceToken.text.toString().trim() }
        if (deviceToken.isEmpty()) {
            status("未连接", "请先输入后台为此设备创建的连接密钥", Color.GRAY)
            return
        }
        busy = true
        updateConnectButton()
        status("正在连接…", "正在通过 HTTPS 读取服务器端口…", Color.rgb(230, 126, 34))
        connectJob = lifecycleScope.launch {
            try {
                val profile = withContext(Dispatchers.IO) { fetchProfile() }
                binding.tvPort.text = profile.port.toString()
                settings.port = profile.port.toString()

                status("正在连接…", "正在验证设备连接密钥…", Color.rgb(230, 126, 34))
                // Keys load first, enrollment supplies the tunnel address, and the handshake
                // timestamp is taken before any tunnel starts so only later handshakes count.
                val deviceKeys = withContext(Dispatchers.IO) { loadDeviceKeys(this@MainActivity) }
                val enrollment = withContext(Dispatchers.IO) { enrollDevice(deviceToken, deviceKeys) }
                var baselineAt = withContext(Dispatchers.IO) { baselineHandshake(deviceToken) }

                var port = profile.port
                var connected = false
                // Each attempt tears down any running tunnel, builds a config for the current port
                // and waits for proof of a handshake; at most 1000 ports are tried.
                for (attempt in 1..1000) {
                    currentCoroutineContext().ensureActive()
                    binding.tvPort.text = port.toString()
                    status(
                        "正在测试端口 $port…",
                        "第 $attempt/1000 次：启动隧道并等待最多 10 秒",
                        Color.rgb(230, 126, 34),
                    )
                    if (controller.isUp) {
                        withContext(Dispatchers.IO) { bringTunnelDown(this@MainActivity) }
                    }
                    val config = controller.buildConfig(
                        profile.host,
                        port,
                        settings.smartSplit,
                        enrollment.address,
                        profile.serverPublicKey,
                        deviceKeys.privateKey,
                    )
                    withContext(Dispatchers.IO) { bringTunnelUp(this@MainActivity, config) }

                    // Wait up to 10 s for a handshake newer than the baseline
                    val deadline = SystemClock.elapsedRealtime() + 10000L
                    var handshaked = false
                    // Asks every 700 ms plus request time, so at most 15 checks fit in the 10 s; a
                    // failed request counts as no handshake for that round instead of ending the
                    // attempt.
                    while (SystemClock.elapsedRealtime() < deadline) {
                        currentCoroutineContext().ensureActive()
                        val liveStatus = try {
                            withContext(Dispatchers.IO) { handshakeStatus(deviceToken) }
                        } catch (_: Exception) {
                            null
                        }
                        // A handshake no newer than the baseline may come from an earlier session,
                        // so it does not prove this tunnel works.
                        if (liveStatus?.online == true && liveStatus.lastHandshakeAt > baselineAt) {
                            handshaked = true
                            break
                        }
                        delay(700L)
                    }

                    if (handshaked) {
                        connected = true
                        break
                    }

                    status("切换端口…", "10 秒内未确认握手，正在安全断开并申请下一个端口", Color.rgb(230, 126, 34))
                    withContext(Dispatchers.IO) { bringTunnelDown(this@MainActivity) }
                    val latest = try {
                        withContext(Dispatchers.IO) { latestStatus(deviceToken) }
                    } catch (_: Exception) {
                        null
                    }
                    // Moving the baseline stops a handshake recorded during the failed attempt
                    // from satisfying the next one; if the request fails the old baseline stays.
                    if (latest != null) baselineAt = latest.lastHandshakeAt
                    val rotated = withContext(Dispatchers.IO) { rotatePort(deviceToken, port) }
                    // Getting the same port back means the server had none to offer; the throw
                    // leaves the loop through the generic catch, which tears down and reports it.
                    if (rotated.port == port) {
                        throw IOException("服务器没有发布新端口，请检查端口池后重试")
                    }
                    port = rotated.port
                    settings.port = port.toString()
                }

                if (connected) {
                    status("已连接 · 握手成功", "服务器 ${profile.host}:$port", Color.rgb(220, 46, 58))
                } else {
                    status("重试已结束", "已检测完预留端口范围，请检查服务器 UDP 放行规则", Color.rgb(200, 40, 40))
                }
            } catch (_: CancellationException) {
                // The coroutine is already cancelled here, so the teardown runs under
                // NonCancellable, otherwise its suspension would throw again and skip it.
                withContext(NonCancellable) { withContext(Dispatchers.IO) { tunnelDownCatching(this@MainActivity) } }
                status("已停止重试", "隧道已断开", Color.GRAY)
            } catch (e: Exception) {
                // Failures also tear the tunnel down so no half-configured VPN stays up.
                withContext(NonCancellable + Dispatchers.IO) { tunnelDownCatching(this@MainActivity) }
                status("连接失败", e.message ?: "请求服务器失败，请稍后重试", Color.rgb(200, 40, 40))
            } finally {
                // Runs on success, failure and cancellation, so the button always returns to its
                // idle label.
                busy = false
                connectJob = null
                updateConnectButton()
            }
        }
    }

    private fun disconnect() {
        // Ignored while the connection loop owns the tunnel or a previous disconnect is still
        // running.
        if (busy || disconnecting) return
        disconnecting = true
        updateConnectButton()
        status("正在断开…", "正在停止隧道", Color.rgb(230, 126, 34))
        lifecycleScope.launch {
            val stopped = withContext(Dispatchers.IO) { stopTunnel() }
            disconnecting = false
            // A false result means the system VPN is still up, so the button keeps offering a
            // disconnect.
            if (stopped) {
                status("未连接", "已断开", Color.GRAY)
            } else {
                status("断开未完成", "系统 VPN 尚未退出，请稍候再试", Color.rgb(200, 40, 40))
            }
            updateConnectButton()
        }
    }

    private suspend fun adoptServerPort() {
        try {
            val profile = withContext(Dispatchers.IO) { fetchProfile() }
            binding.tvPort.text = profile.port.toString()
            settings.port = profile.port.toString()
            // The status is touched only when idle, so connected or connecting text isn't
            // overwritten.
            if (!controller.isUp && !busy) status("未连接", "已读取服务器当前端口", Color.GRAY)
        } catch (_: Exception) {
            if (!controller.isUp && !busy) status("未连接", "暂时无法读取服务器端口，请检查网络", Color.GRAY)
        }
    }

    private fun startPolling() {
        // Cancels any earlier loop so showMain and onResume never run two polls at once.
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            while (isActive) {
                refresh()
                delay(1500L)
            }
        }
    }

    private fun refresh() {
        // Skips while a connection or disconnection owns the status area.
        if (busy || disconnecting) return
        val up = controller.isUp
        updateConnectButton()
        if (up) {
            // A null result shows only the server; first is sent bytes and second received, as the
            // arrows label them.
            val traffic = controller.traffic()
            val detail = buildString {
                append("服务器 tunnel.example:").append(binding.tvPort.text)
                if (traffic != null) {
                    append("　↑").append(human(traffic.first))
                    append("　↓").append(human(traffic.second))
                }
            }
            status("已连接 · 隧道运行中", detail, Color.rgb(220, 46, 58))
        } else if (binding.tvStatus.text.startsWith("已连接")) {
            // The tunnel went down outside the app (for example, the system revoked the VPN).
            status("未连接", "隧道已断开", Color.GRAY)
        }
    }

    private fun updateConnectButton() {
        if (!::binding.isInitialized) return
        // The label priority matches the click handler's order in showMain.
        binding.btnConnect.text = when {
            busy -> "停止重试"
            disconnecting -> "正在断开…"
            controller.isUp -> "断开连接"
            else -> "一键连接"
        }
        binding.btnConnect.isEnabled = !disconnecting
        binding.btnConnect.alpha = if (disconnecting) 0.6f else 1f
        // Token and split mode are locked while connecting or connected, since the running config
        // was built from them.
        binding.etDeviceToken.isEnabled = !busy && !controller.isUp
        binding.swSmartSplit.isEnabled = !busy && !controller.isUp
    }

    /**
     * Each unit is 1024 of the previous one: 1536 gives "1.5 KB", 5368709120 gives "5.00 GB".
     */
    private fun human(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
        bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
        else -> "%.2f GB".format(bytes / 1024.0 / 1024.0 / 1024.0)
    }

    private fun status(title: String, detail: String, tone: Int) {
        // Status calls made before the main layout exists are dropped.
        if (!::binding.isInitialized) return
        binding.tvStatus.text = title
        binding.tvDetail.text = detail
        // An empty detail hides its line entirely.
        binding.tvDetail.visibility = if (detail.isEmpty()) View.GONE else View.VISIBLE
        binding.viewDot.background.setTint(tone)
    }
}
