/*
 * Declares one call that takes two untyped arguments for a remote invocation.
 */
package remote

interface RemoteInvocation {
    fun invokeRemote(p0: Any?, p1: Any?)
}
