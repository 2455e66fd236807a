/*
 * Drives one OpenVPN management connection. run reads lines until the socket closes and queues any
 * descriptors passed with them. answer replies to holds, state reports and confirmation requests.
 * IFCONFIG starts a new builder that later ROUTE requests extend, so their order matters.
 */
package session

import android.net.LocalSocket
import android.net.VpnService
import app.brirovia.sendDescriptorAck
import app.drariro.closeQueuedDescriptor
import app.vpn.OpenVpnService
import com.lanlevio.basevpn.state.ConnectionState
import logging.DebugLog
import java.io.FileDescriptor

/** Reads OpenVPN's management lines from [localSocket] and answers them. */
class TunnelSession(
    val service: OpenVpnService,
    val localSocket: LocalSocket?,
) {
    // Null until OpenVPN has given the tunnel's address.
    var serviceHandle: VpnService.Builder? = null

    // Descriptors received on the socket, oldest first.
    val queuedDescriptors = ArrayDeque<FileDescriptor>()

    fun run() {
        val socket = localSocket ?: return
        val reader = socket.inputStream.bufferedReader()
        while (true) {
            val line = reader.readLine() ?: break
            // Queued before answering, so the line's handler can use descriptors that came with
            // it.
            socket.ancillaryFileDescriptors?.let { queuedDescriptors.addAll(it) }
            answer(line)
        }
    }

    private fun answer(line: String) {
        when {
            line.startsWith(">HOLD:") -> {
                DebugLog.log(this, "state on\n")
                DebugLog.log(this, "hold release\n")
            }
            // The name is the second field, e.g. >STATE:123,CONNECTED,SUCCESS gives CONNECTED.
            line.startsWith(">STATE:") -> service.stateChanged(ConnectionState(line.split(",")[1]))
            line.startsWith(">NEED-OK:") -> {
                // needed is the text between the first two quotes, e.g. IFCONFIG. The padding
                // below keeps the destructuring working when only one word follows MSG:.
                val needed = line.substringAfter("'").substringBefore("'")
                // "address netmask ..." for IFCONFIG and ROUTE.
                val (address, netmask) = (line.substringAfter("MSG:").split(" ") + "").take(2)
                when (needed) {
                    "IFCONFIG" -> serviceHandle = service.Builder().addAddress(address, prefixLength(netmask))
                    "ROUTE" -> serviceHandle?.addRoute(address, prefixLength(netmask))
                    "OPENTUN" -> {
                        // Returns before the shared ok reply, so OPENTUN gets either a cancel or
                        // no reply from here.
                        if (sendDescriptorAck(needed) == "cancel") DebugLog.log(this, "needok $needed cancel\n")
                        return
                    }
                    "PROTECTFD" -> closeQueuedDescriptor()
                }
                DebugLog.log(this, "needok $needed ok\n")
            }
        }
    }

    private fun prefixLength(netmask: String) = netmask.split(".").sumOf { Integer.bitCount(it.toInt()) }
}
