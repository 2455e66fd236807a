/*
 * Checks the listener list behind stateChanged. Null registrations are ignored, null states pass
 * through as null, and unregistering stops delivery.
 */
package app.vpn

import android.content.Intent
import com.lanlevio.basevpn.IConnectionStateListener
import com.lanlevio.basevpn.IVPNService
import com.lanlevio.basevpn.state.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenVpnServiceTest {
    @Test
    fun registeredListenersReceiveEachStateUntilUnregistered() {
        // create() does not start OpenVPN, since only startVPN spawns the process.
        val service = Robolectric.buildService(OpenVpnService::class.java).create().get()
        // An intent without the VPN action gets the AIDL binder.
        val proxy = IVPNService.Stub.Proxy(service.onBind(Intent()))
        val received = mutableListOf<String?>()
        val listener =
            object : IConnectionStateListener.Stub() {
                override fun stateChanged(state: ConnectionState?) {
                    received += state?.name
                }
            }
        // Must neither throw nor add a listener.
        proxy.registerCallback(null)
        proxy.registerCallback(listener)
        service.stateChanged(ConnectionState("CONNECTED"))
        service.stateChanged(null)
        proxy.unregisterCallback(listener)
        service.stateChanged(ConnectionState("EXITING"))
        // EXITING is absent because it was sent after the unregister.
        assertEquals(listOf("CONNECTED", null), received)
    }
}
