/*
 * Declares a result callback and two future states that each start with no completer.
 */
package futures

import concurrent.FutureCompleter

interface ResultCallback {
    fun onComplete(p0: Any?)

    fun onFailure(t: Throwable)
}

class ChainedFuture {
    var completer: FutureCompleter? = null
}

class ListFutureState {
    var completer: FutureCompleter? = null
}
