/*
 * Stand-in for the phone's VPN device, which GoBackend drives through a native library that cannot
 * load on a JVM: a Robolectric shadow of GoBackend, registered in robolectric.properties. It keeps the
 * state that setState sets and tells the tunnel; when set UP it sends the config's interface public
 * key (base64) in one UDP datagram to the peer's Endpoint, standing for the WireGuard handshake, and
 * waits briefly for the answer. Its statistics count the bytes it sent and received.
 */
package com.wireguard.android.backend;

import android.content.Context;
import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.crypto.Key;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoBackend.class)
public class ShadowGoBackend {
    private Tunnel.State state = Tunnel.State.DOWN;
    private Key peer;
    private long sent;
    private long received;
    private long handshakeAt;

    @Implementation
    protected void __constructor__(Context context) {}

    @Implementation
    protected synchronized Tunnel.State getState(Tunnel tunnel) {
        return state;
    }

    @Implementation
    protected synchronized Statistics getStatistics(Tunnel tunnel) {
        Statistics stats = new Statistics();
        if (state == Tunnel.State.UP) stats.add(peer, received, sent, handshakeAt);
        return stats;
    }

    @Implementation
    protected synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State wanted, Config config) {
        state = wanted;
        sent = received = handshakeAt = 0;
        if (wanted == Tunnel.State.UP) {
            peer = config.getPeers().get(0).getPublicKey();
            InetEndpoint endpoint = config.getPeers().get(0).getEndpoint().get();
            byte[] hello = config.getInterface().getKeyPair().getPublicKey().toBase64()
                    .getBytes(StandardCharsets.US_ASCII);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(500);
                socket.send(new DatagramPacket(hello, hello.length,
                        new InetSocketAddress(endpoint.getHost(), endpoint.getPort())));
                sent = hello.length;
                DatagramPacket answer = new DatagramPacket(new byte[256], 256);
                socket.receive(answer);
                received = answer.getLength();
                handshakeAt = System.currentTimeMillis();
            } catch (IOException noAnswer) {
                // A dropped handshake leaves the tunnel up with nothing received, as on a device.
            }
        }
        tunnel.onStateChange(state);
        return state;
    }
}
