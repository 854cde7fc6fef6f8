package example

import android.graphics.Rect
import android.util.Size
import app.core.Dispatcher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import remoteservice.RemoteServiceStandIn
import requests.RequestApi
import requests.RequestClient
import requests.RequestData
import requests.RequestService
import tasks.ResultSink

/** Compares output specs and answers a request through Dispatcher, and prints what comes back. Run: mvn -B test -Dtest=DispatcherExample */
@RunWith(RobolectricTestRunner::class)
class DispatcherExample {
    @Test
    fun run() {
        val crop = Rect(0, 0, 1920, 1080)
        val spec = Dispatcher(Size(1920, 1080), crop, 0)
        // Rect(crop) is a separate Rect with the same bounds, so the check turns on value
        // equality, not identity.
        println("output spec $spec, equal to a copy: ${spec == Dispatcher(Size(1920, 1080), Rect(crop), 0)}")
        val sink = ResultSink()
        val service = RequestService(RemoteServiceStandIn("example.Requests", false), "example.Requests")
        Dispatcher(RequestApi(), RequestData("hello from the example")).invokeRemote(RequestClient(service), sink)
        // get() blocks until the sink's future completes.
        println("request answered with: ${sink.future.get()}")
    }
}
