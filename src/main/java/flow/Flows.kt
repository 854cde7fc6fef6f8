package flow

/** Handed in: takes each value of a flow. */
fun interface FlowReceiver {
    suspend fun emit(value: Any?)
}

interface ValueFlow {
    suspend fun collect(collector: FlowReceiver)
}
