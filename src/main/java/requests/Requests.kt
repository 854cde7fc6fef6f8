/*
 * Request-side types: a parcelable request text, a callback stub with no client, and a service
 * whose submit sends one way.
 */
package requests

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import remoteapi.RemoteClient
import remoteapi.RemoteService
import remoteapi.ResultStub
import tasks.ResultSink

class RequestApi

class RequestData(val text: String) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(text)

    override fun describeContents(): Int = 0
}

/**
 * Passes null as the client, so any reply reaches only the sink.
 */
class RequestCallback(sink: ResultSink, kind: Int) : ResultStub(null, sink, kind)

class RequestService(remote: IBinder, descriptor: String) : RemoteService(remote, descriptor) {
    /**
     * Like send, this recycles the parcel even when the transaction fails.
     */
    fun submit(parcel: Parcel, code: Int) = send(parcel, code)
}

class RequestClient(service: RequestService) : RemoteClient(service)
