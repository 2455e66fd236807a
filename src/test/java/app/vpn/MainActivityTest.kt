/*
 * Runs the activity against a real OpenVpnService, with the native library directory pointed at a
 * stubs folder so a child process actually starts. The test grants permission and lets the binding
 * connect. It pushes a state through the service and checks the title. It then destroys the
 * activity and waits for the process to exit.
 */
package app.vpn

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import com.lanlevio.basevpn.state.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun awaitOpenVpn(running: Boolean) {
        // Polls up to 200 times at 50 ms, about 10 seconds, until the presence of a matching child
        // equals running.
        repeat(200) {
            val children = ProcessHandle.current().children()
            if (children.anyMatch { it.info().commandLine().orElse("").endsWith("libovpnexec.so --config stdin") } == running) return
            Thread.sleep(50)
        }
        fail("OpenVPN running should be $running")
    }

    @Test
    fun startsOpenVpnShowsItsStateAndStopsItWhenDestroyed() {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        val intent = Intent(app, OpenVpnService::class.java)
        val service = Robolectric.buildService(OpenVpnService::class.java, intent).create().get()
        val name = ComponentName(app, OpenVpnService::class.java)
        // Makes the activity's bindService receive this service's AIDL binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val asked = shadowOf(activity.get()).nextStartedActivityForResult
        shadowOf(activity.get()).receiveResult(asked.intent, Activity.RESULT_OK, null)
        // Delivers the queued service connection, which starts OpenVPN.
        shadowOf(app.mainLooper).idle()
        awaitOpenVpn(true)
        service.stateChanged(ConnectionState("CONNECTED"))
        assertEquals("CONNECTED", activity.get().title)

        activity.destroy()
        awaitOpenVpn(false)
    }
}
