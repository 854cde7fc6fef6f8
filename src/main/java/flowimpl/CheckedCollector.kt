package flowimpl

import flow.FlowReceiver
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/** Passes each value on to the receiver, only from collect's context and only while collect runs. */
class CheckedCollector(private val receiver: FlowReceiver, private val collectContext: CoroutineContext) : FlowReceiver {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Emission after collect has returned" }
        // The whole context is compared, so a different element of any kind makes the emission
        // fail.
        check(coroutineContext == collectContext) { "Emission from another context than collect's" }
        receiver.emit(value)
    }

    fun releaseIntercepted() {
        // Once set, every later emit throws IllegalStateException.
        released = true
    }
}
