/*
 * Hands a freshly established tunnel descriptor across the local socket and returns null on
 * success, or "cancel" when there is no handle, establish yields nothing, or any step throws.
 */
package app.brirovia

import logging.DebugLog
import session.TunnelSession
import java.io.FileDescriptor

// Hidden mutator that sets the raw descriptor number.
private val setIntMethod =
    FileDescriptor::class.java.getDeclaredMethod("setInt$", Int::class.javaPrimitiveType!!)

fun TunnelSession.sendDescriptorAck(needed: String): String? =
    if (runCatching {
            val descriptor = serviceHandle?.establish() ?: return@runCatching false
            val fileDescriptor = FileDescriptor()
            setIntMethod.invoke(fileDescriptor, descriptor.fd)
            localSocket?.setFileDescriptorsForSend(arrayOf(fileDescriptor))
            DebugLog.log(this, "needok $needed ok\n")
            // The descriptor stays attached only while the needok line is written, so later writes
            // carry none.
            localSocket?.setFileDescriptorsForSend(null)
            descriptor.close()
            true
        }.getOrDefault(false)) {
        null
    } else {
        "cancel"
    }
