/*
 * Declares an empty completer class and a resolver interface that receives one.
 */
package concurrent

class FutureCompleter

interface FutureResolver {
    fun setFutureResult(p0: FutureCompleter): Any?
}
