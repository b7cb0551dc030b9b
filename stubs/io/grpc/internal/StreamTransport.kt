// Replacement for an outside class: a transport whose stream is tracked in grpc-core's InUseStateAggregator.
package io.grpc.internal

class StreamTransport(@JvmField val stream: Any) {
  @JvmField val inUseState = object : InUseStateAggregator<Any?>() {
    // Both hooks are empty, so in-use changes trigger nothing.
    override fun handleInUse() {}
    override fun handleNotInUse() {}
  }
}
