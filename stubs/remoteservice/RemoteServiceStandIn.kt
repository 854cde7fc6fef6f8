// Stand-in for the remote services of Dispatcher's remote calls, which live in another process and
// can't be had here. It checks the interface token and reads each call in the order Dispatcher writes it.
package remoteservice

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

/** With keepsReports it keeps each report's text; else it answers the callback with the text it was sent. */
class RemoteServiceStandIn(private val descriptor: String, private val keepsReports: Boolean) : Binder() {
    val reports = mutableListOf<String?>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface(descriptor)
        if (keepsReports) {
            if (data.readInt() != 0) reports.add(data.readString())
            return true
        }
        val callback = data.readStrongBinder()
        // Code 1 carries a request as a parcelable; the API call carries the client's identifier.
        val text = if (code == 1) data.takeIf { it.readInt() != 0 }?.readString() else data.readString()
        val answer = Parcel.obtain()
        try {
            answer.writeString(text)
            callback.transact(1, answer, null, IBinder.FLAG_ONEWAY)
        } finally {
            answer.recycle()
        }
        return true
    }
}
