package app.vpn

import android.os.Build
import org.junit.Assert.assertArrayEquals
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
    fun belowPWithoutAnExecutableAssetThePathIsEmpty() {
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O)
        try {
            assertArrayEquals(arrayOf("", "--config", "stdin"), OpenVpnCommand(context).buildCommandArgs())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
