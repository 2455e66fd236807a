/*
 * Exercises vpnPermissionResult from a fragment attached to a FragmentActivity, with
 * ShadowVpnService deciding whether consent is needed. A prepare intent launches the dialog and
 * returns the user's answer. A null prepare gives true without a dialog. Calling it on the
 * application context throws.
 */
package com.lanlevio.basevpn.permission

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnPermissionRequestTest {
    class AskingFragment : Fragment() {
        var granted: Boolean? = null
        /**
         * Created when the fragment is constructed, before it is attached.
         */
        val launcher = vpnPermissionResult { granted = it }
    }

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    /**
     * commitNow attaches the fragment before any test runs.
     */
    private val fragment = AskingFragment().also { activity.supportFragmentManager.beginTransaction().add(it, null).commitNow() }

    @Test
    fun refusedByTheUserGivesFalse() {
        ShadowVpnService.setPrepareResult(Intent())
        fragment.launcher.launch(Unit)
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, fragment.granted)
    }

    @Test
    fun alreadyPreparedGivesTrueWithoutLaunching() {
        ShadowVpnService.setPrepareResult(null)
        fragment.launcher.launch(Unit)
        // The synchronous result is delivered on the main looper, so the looper must run before
        // the check.
        shadowOf(activity.mainLooper).idle()
        assertEquals(true, fragment.granted)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun contextFormNeedsAFragmentActivity() {
        assertThrows(NullPointerException::class.java) {
            RuntimeEnvironment.getApplication().vpnPermissionResult {}
        }
    }
}
