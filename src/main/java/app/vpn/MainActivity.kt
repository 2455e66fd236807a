/*
 * Ties the screen to the VPN service. Permission comes first, then a bind. The connection callback
 * registers a state listener and starts the tunnel through the proxy. States arrive on a binder
 * thread and are moved to the UI thread. onDestroy undoes these steps in reverse order.
 */
package app.vpn

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.fragment.app.FragmentActivity
import com.lanlevio.basevpn.IConnectionStateListener
import com.lanlevio.basevpn.IVPNService
import com.lanlevio.basevpn.permission.vpnPermissionResult
import com.lanlevio.basevpn.state.ConnectionState

// The launcher: asks for VPN permission, binds the VPN service and shows its state as the title.
class MainActivity : FragmentActivity() {
    private var service: IVPNService? = null

    private val listener =
        object : IConnectionStateListener.Stub() {
            override fun stateChanged(state: ConnectionState?) {
                // A null state gives a null title.
                runOnUiThread { title = state?.name }
            }
        }

    private val connection =
        object : ServiceConnection {
            override fun onServiceConnected(
                name: ComponentName?,
                binder: IBinder,
            ) {
                service =
                    IVPNService.Stub.Proxy(binder).apply {
                        // Registering before startVPN means no early state report is missed.
                        registerCallback(listener)
                        startVPN()
                    }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                service = null
            }
        }

    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a connection that exists.
     */
    private var bound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vpnPermissionResult { granted ->
            if (granted) {
                bound = bindService(Intent(this, OpenVpnService::class.java), connection, BIND_AUTO_CREATE)
            }
        }.launch(Unit)
    }

    override fun onDestroy() {
        // Skipped when the service never connected; the listener is removed before the tunnel is
        // stopped.
        service?.run {
            unregisterCallback(listener)
            stopVPN()
        }
        if (bound) unbindService(connection)
        super.onDestroy()
    }
}
