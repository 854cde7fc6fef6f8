/*
 * Sends one-way Binder calls. RemoteService writes its descriptor at the head of each parcel it
 * obtains, and RemoteClient hands that service out. ResultStub is the callback binder whose
 * incoming call completes a ResultSink. ParcelCodec writes parcelables with flags 0, and
 * ApiFeatures parcels the running SDK level.
 */
package remoteapi

import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import parcels.ParcelWriter
import tasks.ResultSink

open class RemoteService(val remote: IBinder, val descriptor: String) {
    fun obtainParcel(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    /** Sends the parcel one way and recycles it. */
    fun send(parcel: Parcel, code: Int) {
        try {
            // With FLAG_ONEWAY and no reply parcel, transact does not wait for the remote result.
            remote.transact(code, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            // This runs even when transact throws, so the caller must not touch the parcel after
            // send.
            parcel.recycle()
        }
    }
}

open class RemoteClient(private val service: RemoteService) {
    fun q(): RemoteService = service
}

class ApiClient(val identifier: String)

class ApiFeatures(val sdkLevel: Int) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(sdkLevel)

    override fun describeContents(): Int = 0

    companion object {
        @JvmStatic
        fun current(): ApiFeatures = ApiFeatures(Build.VERSION.SDK_INT)
    }
}

object ParcelCodec {
    const val MODE = 0

    fun writeParcelable(parcel: Parcel, value: Parcelable?) = ParcelWriter.writeParcelable(parcel, value, MODE)
}

/** The callback binder of a remote call: the call it receives sets the sink's result to the string it carries. */
open class ResultStub(val client: ApiClient?, val sink: ResultSink, val kind: Int) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Reads one string whatever the code is; a null written there completes the sink with
        // null.
        sink.setResult(data.readString())
        return true
    }
}
