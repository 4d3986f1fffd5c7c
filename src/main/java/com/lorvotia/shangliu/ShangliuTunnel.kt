/*
 * A WireGuard Tunnel that records each state callback in a volatile field, readable from any
 * thread; it starts DOWN.
 */
package com.lorvotia.shangliu

import com.wireguard.android.backend.Tunnel

class ShangliuTunnel(private val name: String = "上流小梯子") : Tunnel {
    @Volatile
    var lastState: Tunnel.State = Tunnel.State.DOWN
        private set

    override fun getName(): String = name

    override fun onStateChange(newState: Tunnel.State) {
        lastState = newState
    }
}
