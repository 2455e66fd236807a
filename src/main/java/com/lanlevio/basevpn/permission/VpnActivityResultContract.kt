/*
 * Turns the platform's VPN consent dialog into a result of true or false. The dialog is skipped
 * when VpnService.prepare shows consent was already given.
 */
package com.lanlevio.basevpn.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract

class VpnActivityResultContract : ActivityResultContract<Unit, Boolean>() {
    /**
     * prepare is non-null here, since a launch only gets this far after getSynchronousResult
     * returned null.
     */
    override fun createIntent(
        context: Context,
        input: Unit,
    ): Intent = VpnService.prepare(context)!!

    // Granted already when prepare has no intent to launch.
    override fun getSynchronousResult(
        context: Context,
        input: Unit,
    ): SynchronousResult<Boolean>? = if (VpnService.prepare(context) == null) SynchronousResult(true) else null

    override fun parseResult(
        resultCode: Int,
        intent: Intent?,
    ) = resultCode == Activity.RESULT_OK
}
