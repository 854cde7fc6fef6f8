/*
 * Checks that a flow built from a block hands values to its collector in order. It checks that the
 * flow rejects emissions from another context or after collect has returned. It also checks that
 * each future resolver accepts a completer only once.
 */
package app.core

import concurrent.FutureCompleter
import flow.FlowReceiver
import futures.ChainedFuture
import futures.ListFutureState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
class FlowAndFutureTest {
    /**
     * A context element with its own key, so any context holding it differs from the empty one.
     */
    private class Tag : AbstractCoroutineContextElement(Tag) {
        companion object Key : CoroutineContext.Key<Tag>
    }

    private fun run(context: CoroutineContext = EmptyCoroutineContext, block: suspend () -> Unit): Result<Unit> {
        var result: Result<Unit>? = null
        // result is read right after startCoroutine, so each block must finish without suspending;
        // a suspension would leave it null.
        block.startCoroutine(Continuation(context) { result = it })
        return result!!
    }

    @Test
    fun collectHandsValuesOnInOrder() {
        val got = mutableListOf<Any?>()
        run { Dispatcher { emit(1); emit("two") }.collect { got.add(it) } }.getOrThrow()
        assertEquals(listOf<Any?>(1, "two"), got)
    }

    @Test
    fun emissionOutsideCollectFails() {
        var escaped: FlowReceiver? = null
        var fromOtherContext: Throwable? = null
        val flow = Dispatcher {
            val collector = this
            escaped = collector
            // An emission from a new coroutine whose context holds Tag must fail with
            // IllegalStateException, since that is not collect's context.
            fromOtherContext = run(Tag()) { collector.emit(1) }.exceptionOrNull()
        }
        val got = mutableListOf<Any?>()
        run { flow.collect { got.add(it) } }.getOrThrow()

        assertTrue(fromOtherContext is IllegalStateException)
        // Once collect has returned, the captured collector must refuse to emit.
        assertTrue(run { escaped!!.emit(2) }.exceptionOrNull() is IllegalStateException)
        // Neither of the rejected emissions reaches the receiver.
        assertEquals(emptyList<Any?>(), got)
    }

    @Test
    fun completerIsAttachedOnlyOnce() {
        val first = FutureCompleter()
        val chained = ChainedFuture()
        val list = ListFutureState()
        val chainedResolver = Dispatcher(10, chained)
        val listResolver = Dispatcher(11, list)

        // The chain form names the ChainedFuture in its string, while the list form names the
        // resolver itself.
        assertEquals("FutureChain[$chained]", chainedResolver.setFutureResult(first))
        assertEquals("ListFuture[$listResolver]", listResolver.setFutureResult(first))
        for (resolver in listOf(chainedResolver, listResolver)) {
            // A second completer is refused with this message, and the first one stays attached.
            val failure = assertThrows(IllegalStateException::class.java) { resolver.setFutureResult(FutureCompleter()) }
            assertEquals("The result can only set once!", failure.message)
        }
        assertSame(first, chained.completer)
        assertSame(first, list.completer)
    }
}
