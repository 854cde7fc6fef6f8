/*
 * Gives report calls their own service and client types built on the shared remote base classes.
 */
package reporting

import android.os.IBinder
import remoteapi.RemoteClient
import remoteapi.RemoteService

class ReportService(remote: IBinder, descriptor: String) : RemoteService(remote, descriptor)

class ReportClient(service: ReportService) : RemoteClient(service)
