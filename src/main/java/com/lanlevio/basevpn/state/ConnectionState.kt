/*
 * Carries a state name across the binder as a Parcelable holding one nullable string.
 */
package com.lanlevio.basevpn.state

import android.os.Parcel
import android.os.Parcelable

// Holds the name of an OpenVPN state, such as CONNECTED.
class ConnectionState(val name: String?) : Parcelable {
    override fun describeContents() = 0

    /**
     * createFromParcel reads back exactly the one string written here, so both must change
     * together.
     */
    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) = dest.writeString(name)

    companion object {
        @JvmField
        val CREATOR =
            object : Parcelable.Creator<ConnectionState> {
                override fun createFromParcel(source: Parcel) = ConnectionState(source.readString())

                override fun newArray(size: Int) = arrayOfNulls<ConnectionState>(size)
            }
    }
}
