/*
 * Registers launchers that request VPN permission through VpnActivityResultContract and pass the
 * Boolean result to a callback, either from a Fragment or from any Context unwrapped down to its
 * FragmentActivity.
 */
package com.lanlevio.basevpn.permission

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

fun Fragment.vpnPermissionResult(result: (Boolean) -> Unit): ActivityResultLauncher<Unit> =
    registerForActivityResult(VpnActivityResultContract()) { isSuccess -> result(isSuccess) }

fun Context.vpnPermissionResult(result: (Boolean) -> Unit): ActivityResultLauncher<Unit> {
    var context = this

    while (context is ContextWrapper) {
        if (context is FragmentActivity) {
            break
        }
        context = context.baseContext
    }

    // If no FragmentActivity was found in the wrapper chain, this throws a NullPointerException.
    return (context as? FragmentActivity)!!.run {
        registerForActivityResult(VpnActivityResultContract()) { isSuccess -> result(isSuccess) }
    }
}
