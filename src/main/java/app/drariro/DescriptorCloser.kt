package app.drariro

import android.system.Os
import session.TunnelSession
import java.io.FileDescriptor

// Hidden accessor that exposes the raw descriptor number.
private val getIntMethod = FileDescriptor::class.java.getDeclaredMethod("getInt$")

fun TunnelSession.closeQueuedDescriptor() {
    // Does nothing when the queue is empty.
    val descriptor = queuedDescriptors.removeFirstOrNull() ?: return
    // Failures are ignored.
    runCatching {
        // The number is read and protected before the descriptor is closed.
        val fd = getIntMethod.invoke(descriptor) as Int
        service.protect(fd)
        Os.close(descriptor)
    }
}
