/*
 * Checks that report, request and plain API calls reach a local service object and complete the
 * shared ResultSink. A report completes with null, a request with its own text, and an API call
 * with the client's identifier.
 */
package app.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import remoteapi.ApiClient
import remoteapi.RemoteClient
import remoteapi.RemoteService
import remoteservice.RemoteServiceStandIn
import reporting.ReportClient
import reporting.ReportService
import reports.ReportData
import requests.RequestApi
import requests.RequestClient
import requests.RequestData
import requests.RequestService
import tasks.ResultSink
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RemoteCallTest {
    private val sink = ResultSink()

    /**
     * Waits at most five seconds, so a call that never completes fails the test instead of
     * hanging.
     */
    private fun result() = sink.future.get(5, TimeUnit.SECONDS)

    @Test
    fun reportReachesTheServiceAndCompletesWithNull() {
        val service = RemoteServiceStandIn("test.Reports", true)
        Dispatcher(17, ReportData("disk full")).invokeRemote(ReportClient(ReportService(service, "test.Reports")), sink)
        // The service records the text of each report it receives.
        assertEquals(listOf("disk full"), service.reports)
        assertEquals(null, result())
    }

    @Test
    fun requestIsAnsweredThroughItsCallback() {
        val service = RequestService(RemoteServiceStandIn("test.Requests", false), "test.Requests")
        // The request travels out and comes back through its callback, so the sink ends up holding
        // the request's own text.
        Dispatcher(RequestApi(), RequestData("look up 42")).invokeRemote(RequestClient(service), sink)
        assertEquals("look up 42", result())
    }

    @Test
    fun apiCallIsAnsweredWithTheClientsIdentifier() {
        // The base service and client classes are used here directly, with no subclass.
        val service = RemoteService(RemoteServiceStandIn("test.Api", false), "test.Api")
        Dispatcher(20, ApiClient("client-7")).invokeRemote(RemoteClient(service), sink)
        assertEquals("client-7", result())
    }
}
