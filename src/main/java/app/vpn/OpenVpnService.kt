/*
 * Runs OpenVPN as a child process and offers start, stop and listener registration through an AIDL
 * binder. startVPN spawns a worker that writes the config to the process. While the process lives,
 * the worker retries its management socket every 100 ms and hands each connection to
 * TunnelSession. That session reports states back through stateChanged to every registered
 * listener.
 */
package app.vpn

import android.content.Intent
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.IBinder
import android.os.RemoteCallbackList
import com.lanlevio.basevpn.IConnectionStateListener
import com.lanlevio.basevpn.IVPNService
import com.lanlevio.basevpn.state.ConnectionState
import session.TunnelSession
import java.io.File
import kotlin.concurrent.thread

class OpenVpnService : VpnService() {
    private val listeners = RemoteCallbackList<IConnectionStateListener>()

    /**
     * Written by the worker thread and read by stopVPN on a binder thread; stopVPN does nothing
     * until it is set.
     */
    @Volatile
    private var process: Process? = null

    private val binder =
        object : IVPNService.Stub() {
            override fun startVPN() {
                thread { runOpenVpn() }
            }

            override fun stopVPN() {
                process?.destroy()
            }

            override fun registerCallback(cb: IConnectionStateListener?) {
                cb?.let { listeners.register(it) }
            }

            override fun unregisterCallback(cb: IConnectionStateListener?) {
                cb?.let { listeners.unregister(it) }
            }
        }

    /**
     * System binds with VpnService.SERVICE_INTERFACE get the platform's binder; every other bind
     * gets the AIDL one.
     */
    override fun onBind(intent: Intent?): IBinder? = if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    fun stateChanged(state: ConnectionState?) {
        // Every beginBroadcast must be paired with finishBroadcast.
        val count = listeners.beginBroadcast()
        repeat(count) { listeners.getBroadcastItem(it).stateChanged(state) }
        listeners.finishBroadcast()
    }

    private fun runOpenVpn() {
        val management = File(cacheDir, "management").path
        // management-hold keeps OpenVPN waiting until the session sends hold release.
        val config = assets.open("client.ovpn").reader().readText() + "management $management unix\nmanagement-hold\n"
        val started = ProcessBuilder(*OpenVpnCommand(this).buildCommandArgs()).start()
        process = started
        // Closing the stream ends the config text on the process's stdin.
        started.outputStream.use { it.write(config.toByteArray()) }
        val address = LocalSocketAddress(management, LocalSocketAddress.Namespace.FILESYSTEM)
        while (started.isAlive) {
            // Fails until OpenVPN has opened its management socket.
            runCatching {
                LocalSocket().use {
                    it.connect(address)
                    TunnelSession(this, it).run()
                }
            }
            Thread.sleep(100)
        }
    }
}
