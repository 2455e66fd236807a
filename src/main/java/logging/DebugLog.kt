/*
 * Sends management commands over the session's socket; every caller ends its text with a newline.
 */
package logging

import session.TunnelSession

object DebugLog {
    // Writes to the management socket; a descriptor set for sending travels with this write.
    fun log(
        session: TunnelSession,
        text: String,
    ) {
        session.localSocket?.outputStream?.write(text.toByteArray())
    }
}
