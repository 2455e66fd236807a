/*
 * Pins the command that starts OpenVPN. On P and later it is the native library with config from
 * stdin. Below P it is an executable in the cache directory named for the first supported ABI.
 */
package app.vpn

import android.os.Build
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OpenVpnCommandTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun runsTheNativeLibraryOnPAndLater() {
        val path = File(context.applicationInfo.nativeLibraryDir, "libovpnexec.so").path
        assertArrayEquals(arrayOf(path, "--config", "stdin"), OpenVpnCommand(context).buildCommandArgs())
    }

    @Test
    fun belowPTheFirstAbisExecutableIsUsedElseThePathIsEmpty() {
        val sdk = Build.VERSION.SDK_INT
        // Faked as O and restored in finally so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O)
        try {
            // With no such file yet, the first argument is the empty string.
            assertArrayEquals(arrayOf("", "--config", "stdin"), OpenVpnCommand(context).buildCommandArgs())
            val file = File(context.cacheDir, "c_pie_openvpn.${Build.SUPPORTED_ABIS[0]}")
            file.createNewFile()
            // Once the file exists and is executable, its path is used.
            file.setExecutable(true)
            assertEquals(file.path, OpenVpnCommand(context).buildCommandArgs()[0])
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
