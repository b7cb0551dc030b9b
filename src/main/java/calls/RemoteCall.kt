/*
 * Empty marker classes and the two-argument callback contract of a remote call.
 */
package calls

class CallTarget

class CallConfig

/** A call on a connected service client [t] that completes the result source [u]. */
interface RemoteCall {
  fun accept(t: Any?, u: Any?)
}
