/*
 * Completes its future with the first result set; later calls change nothing.
 */
package tasks

import java.util.concurrent.CompletableFuture

class ResultSink {
    val future = CompletableFuture<Any?>()

    fun setResult(result: Any?) {
        future.complete(result)
    }
}
