/*
 * Writes nullable parcelables with a presence marker, and binders, into a Parcel.
 */
package parcels

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

object ParcelWriter {
    /** Writes 0 for null, else 1 and then the value's fields. */
    fun writeParcelable(parcel: Parcel, value: Parcelable?, flags: Int = 0) {
        // A reader must read this int first and read the fields only when it is 1.
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, flags)
        }
    }

    fun writeBinder(parcel: Parcel, binder: IBinder?) {
        parcel.writeStrongBinder(binder)
    }
}
